/*
 * Prefetches result-set rows on a daemon thread into a ring of size row slots, so that fetch can
 * hand out rows without waiting on the network. run requests batches under the statement lock and
 * writes them at cEnd. fetch reads the slot at cPos and points the result set's columns at that
 * slot's arrays. The two sides coordinate through nRow, want and idle, using wait and notify on
 * this cache object. flush and anchor realign the ring whenever the result set moves on its own.
 */
package java2.sql;

import java.sql.SQLException;

public class IDSRSCache extends Thread {

private IDSStatement stmt;
private boolean dead, revs, scrl;
private byte[][][] cache;
private int[] stats;
/**
 * cEnd is the last slot written by run and cPos the last slot handed to fetch. nRow counts rows
 * received and, in forward-only mode, not yet consumed. want is the row count a waiting fetch
 * needs. A negative idle means fetch waits for the filler to settle; a positive idle means the
 * filler is parked.
 */
private int cRow, cPos, cEnd, nRow, want, idle, size;
private Exception xcept;

protected IDSRSCache(IDSResultSet rset) {
stmt = rset.stmt;
size = stmt.getCacheSize();
cache = new byte[size][stmt.getColumnCount()][];
stats = new int[size];
scrl = stmt.rsType > ResultSet.TYPE_FORWARD_ONLY;
// In scrollable mode, -2 keeps run from fetching until flush moves cEnd. Forward-only starts at
// -1, so the first row lands in slot 0.
cEnd = cPos = (scrl ? -2 : -1);
setDaemon(true);
} //IDSRSCache

public void run() {
int n, ask = size, i, j;
byte b[][];
try {
while (true) {
if (cEnd > -2) {
synchronized (stmt.lock) {
if (dead) break;
stmt.request(IDSSocket.FETCH | IDSSocket.ROWS);
stmt.sendInt(revs ? -ask : ask);
stmt.verify(200);
for (i = 0; i < ask;) {
// A negative value count marks the end of the available rows and ends the batch early.
if ((j = stmt.readInt()) < 0) break;
// Reverse filling walks the ring downward and wraps from 0 to size-1; forward filling wraps from
// size-1 to 0.
if (revs) { if (--cEnd < 0) cEnd = size - 1; }
else if (++cEnd >= size) cEnd = 0;
// One value more than the slot width means a status int precedes the column arrays. Otherwise the
// slot's stats entry is left unchanged.
if (j > (b = cache[cEnd]).length) {
stats[cEnd] = stmt.readInt();
j--; // first value is the row status
if (j > b.length) throw IDSSocket.BadData;
}
for (n = 0; n < j;) b[n++] = stmt.readArray();
synchronized (this) {
nRow++;
if (want > 0 && nRow >= want) { want = 0; notify(); }
++i;
}
}
// On a short batch, a forward-only cache stops its thread, while a scrollable one steps cEnd one
// more slot in the current direction.
if (i < ask) {
if (scrl) { j = 1; if (revs) j = -j; cEnd += j; } else break;
}
}
}
synchronized (this) {
// A forward-only filler parks once more than half the ring is full, and fetch wakes it at half.
// For example, with size 10 it parks at 6 rows and resumes at 5. A scrollable filler parks after
// every batch.
if (scrl || nRow > (size >> 1)) {
if (idle++ < 0) { idle = 1; notify(); }
if (want > 0) { want = 0; notify(); }
wait();
}
// The next batch asks only for the slots that are free.
ask = size - nRow;
}
}
} catch (InterruptedException e) {
} catch (Exception e) { xcept = e; }
// Setting dead stops fetch's wait loops from waiting for rows that will never arrive.
dead = true;
} //run


public void close() {
synchronized(stmt.lock) { dead = true; interrupt(); }
}
/**
 * Returns the last column index once a row is loaded, or 0 when no row arrives, rethrowing any
 * error the filler stored. For a scrollable target outside the ring it returns the filler's lead
 * over cPos as -(dist*2) when dist is positive, else dist*2-1, which anchor decodes.
 */
public int fetch(IDSResultSet rset, int dir, int row) throws Exception {
int want;
if (!scrl) want = 1;
else {
if (cPos >= -1 && (row & 0x7FFFFFFF) != 0) {
if (dir != IDSSocket.ABS) row += cPos;
else row = (cRow ^ row) < 0 ? -1 : (revs ? row - cRow + size - 1 : row - cRow);
} else row = -1;
// want is the number of rows that must have arrived to fill that slot. For example, slot 7 needs 8
// rows forward, or 3 rows in reverse with size 10.
if (row >= 0 && row < size) { want = row + 1; if (revs) want = size - row; }
else {
int dist;
synchronized(this) {
// Sets idle to -1 so run notifies this thread when it parks, rechecking every 10 ms.
while (!dead && idle <= 0) { idle = -1; wait(10); }
dist = (dir != IDSSocket.ABS ? cEnd - cPos : 0);
}
return dist > 0 ? -(dist << 1) : (dist << 1) - 1;
}
}
int got;
synchronized(this) {
while (nRow < want && !dead && idle <= 0) { this.want = want; wait(10); }
got = nRow;
}
if (got < want) {
if (xcept != null) throw xcept;
return 0;
}
if (scrl) cPos = row;
else if (++cPos >= size) cPos = 0;
IDSColumn[] col = rset.columns;
byte[][] b = cache[cPos];
want = col.length;
// Column 0 is unused, so column i takes slot array i-1 and the loop stops before index 0.
while (--want > 0) {
col[want].binary = b[want - 1];
col[want].szValue = null;
col[want].lob = null;
}
rset.rowStat = stats[cPos];
if (!scrl) {
synchronized(this) {
nRow--;
// Wakes the parked filler once the ring is half empty.
if (idle > 0 && nRow <= (size >> 1)) { idle = 0; notify(); }
}
}
return col.length - 1;
}

/**
 * Stores the result set's current row into slot cPos. Outside a search it re-anchors the ring at
 * that row with one row counted. Before-first and after-last positions move the ring to an edge
 * and set the direction, returning early when nothing changed.
 */
protected void flush(IDSResultSet rset, boolean searching) throws SQLException {
if (rset.getRow() != 0) {
if (!searching) {
revs = rset.stmt.rsHint == ResultSet.FETCH_REVERSE;
cEnd = cPos = (revs ? size - 1 : 0);
cRow = rset.currentRow;
nRow = 1;
}
IDSColumn[] col = rset.columns;
byte b[][] = cache[cPos];
int n = col.length;
while (--n > 0) b[n - 1] = col[n].binary;
stats[cPos] = rset.rowStat;
if (searching) { cEnd = cPos; return; }
} else {
if (rset.isBeforeFirst()) {
cPos = cEnd = -1;
if (revs || cRow != 1) { revs = false; cRow = 1; } else return;
} else if (rset.isAfterLast()) {
cPos = cEnd = size;
if (!revs || cRow != -1) { revs = true; cRow = -1; } else return;
} else return;
nRow = 0;
}
synchronized(this) { idle = 0; notify(); }
}
protected void anchor(IDSSocket sock) throws SQLException {
try {
int loc = fetch(null, IDSSocket.REL, 0);
// Decodes fetch's distance: an even value gives -(loc/2) and an odd value gives (loc+1)/2. A
// nonzero result tells the server to step back over the rows prefetched past cPos.
loc = ((loc & 1) == 0) ? -(loc >> 1) : (loc + 1) >> 1;
if (loc != 0) {
synchronized(sock.lock) {
sock.request(IDSSocket.FETCH | IDSSocket.POS);
sock.sendInt(-loc);
}
cEnd = cPos;
}
} catch (SQLException e) { throw e;
} catch (Exception e) { stmt.onException(e); }
}

}
