package j102.sql;

import java.sql.SQLException;

/**
 *   Result set cache
 *
 * @see    IDSResultSet
 */
public class IDSRSCache extends Thread {

   // I am only a thread to check for an IDS streaming result set
   // The cache fills up and then if the application still calls me
   // back (doesn't lose interest) to ask for more I go back for it.

   private IDSStatement stmt;
   private volatile boolean dead;

   /**
    * A ring of rows: the producer writes at cEnd and the consumer reads at cPos. nRow is the
    * number of filled rows, guarded by this.
    */
   private byte[][][]cache;
   private int cPos;    // cPos denotes consumer position
   private int cEnd;    // cEnd denotes producer position
   private int nRow;    // nRow of cache in use
   private int want;
   private int idle;
   private int size;
   private volatile Exception xcept;

   protected IDSRSCache(IDSResultSet r) {
      stmt = r.stmt;
      size = stmt.getCacheSize();
      cache = new byte[size][stmt.getColumnCount()][];
   }

   public void run() {
      int n;
      int cnt;
      // The first fetch asks for a full cache, and later fetches ask only for the free slots.
      int ask = size;   // rows requested from the server
      try {
         for (;;) {
            synchronized (stmt.lock) {
               if (dead) {
                  break;
               }
               stmt.request(69);
               stmt.sendInt(ask);
               stmt.verify(200);
               cnt = 0;
               while (cnt < ask) {
                  byte[][]rDat = cache[cEnd];
                  n = stmt.readInt();
                  if (n < 0) {
                     break;
                  }
                  // A count above the column count means an extra int comes first. It is read and
                  // dropped, and the count is reduced by one.
                  if (n > rDat.length) {
                     stmt.readInt();
                     n--;
                  }
                  for (int i = 0; i < n; i++) {
                     rDat[i] = stmt.readArray();
                  }
                  synchronized (this) {
                     if (++cEnd == size) { // Roll the cache
                        cEnd = 0;
                     }
                     ++nRow;
                     if (want > 0 && nRow >= want) {
                        want = 0;
                        notify();
                     }
                     ++cnt;
                  }
               }
            }
            // A short batch means the server has no more rows, so the thread stops.
            if (cnt < ask) { // no more data
               break;
            }
            synchronized (this) {
               // Once more than half the cache is full, the producer waits until next drains it to
               // half or less.
               if (nRow > (size >> 1)) {
                  if (idle++ < 0) {
                     idle = 1;
                     notify();
                  }
                  wait();
               }
               // Rows still unread are not fetched again: with size 100 and 30 unread, the next
               // request asks for 70.
               ask = size - nRow;
            }
         }
      }
      catch (InterruptedException x) {
      }
      catch (Exception x) {
         xcept = x;
      }
      // dead tells next to stop waiting and report the end of data or the stored failure.
      dead = true;
   }

   public void close() {
      synchronized (stmt.lock) {
         dead = true;
         interrupt();
      }
   }

   public boolean next(IDSResultSet rs) throws SQLException {
      int row = 0;
      try {
         synchronized (this) {
            // Polls every 10 ms, so a producer that dies without notifying does not hang the
            // reader.
            while (nRow < 1 && !dead) {
               want = 1;
               wait(10);
            }
            row = nRow;
         }
      }
      catch (InterruptedException x) {
         stmt.onException(x);
      }
      if (row < 1) {
         // A negated row number marks the result set as past its end.
         rs.currentRow = -rs.currentRow;
         cache = null;
         if (xcept != null) {
            stmt.onException(xcept);
         }
         return false;
      }

      ++rs.currentRow;
      IDSColumn[]cols = rs.columns;
      byte[][]rDat = cache[cPos];
      int i = cols.length;
      // Column 0 is not a data column, so column i takes cached field i-1.
      while (--i > 0) {
         cols[i].binary = rDat[i - 1];
         cols[i].szValue = null;
      }
      synchronized (this) {
         if (++cPos == size) { // Roll the cache
            cPos = 0;
         }
         --nRow;
         // The producer is woken only if it is parked waiting, once the cache has drained to half.
         if (idle > 0 && nRow <= (size >> 1)) {
            idle = 0;
            notify();
         }
      }
      return true;
   }

}
