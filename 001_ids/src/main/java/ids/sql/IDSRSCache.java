package ids.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

//  **************************************************************  
//  IDSRSCache			 Result Set Row Caching				*
//  **************************************************************  

/**
*
*  This class provides an automatic caching system which accelerates
*  Result Set navigation.   As rows are processed forward or backward,
*  this class returns rows which have already been read over the
*  network by its Pre-fetch thread.
*/
public class IDSRSCache extends Thread
{

  private byte[][][] cache;       // Row and column cache
  private int[] stats;            // ResultSet statistics
  private int size;               // Cache size
  private int cPos;               // Cache read position (0 origin)
  private int cEnd;               // Cache write position
  private int want;               // Minimum required row count
  private int cRow;               // Current relative row position
  private int nRow;               // Number of rows in cache - want
  private int idle;               // Inactivity count
  private boolean scrl;           // Scrollable ResultSet flag
  private boolean revs;           // Pre-fetch in reverse order
  private volatile boolean dead;  // Closed/dead connection flag
  private volatile Exception xcept; // Thread Exception
  private IDSStatement stmt;      // parent Statement


  /**
   *  Create Pre-fetch Thread and initialize its cache.
   *
   */
  protected IDSRSCache(IDSResultSet rs)
  {
    // The cache holds one slot per row up to the statement cache size; each slot has one entry per
    // column, with the column arrays filled in later by the reader.
    cache = new byte[size = (stmt = rs.stmt).getCacheSize()][stmt.getColumnCount()][];
    stats = new int[size];
    scrl = stmt.rsType > ResultSet.TYPE_FORWARD_ONLY;
    // Scrollable sets start at -2 so run() sends no request until flush() or anchor() sets a real
    // position; forward-only sets start at -1 so the first row read lands in slot 0.
    cEnd = cPos = scrl ? -2 : -1;
    setDaemon(true);
  }


  /**
   *  Read a block of rows from server socket and add them to the cache.
   *
   */
  public void run()
  {
    int next = size;
    int read;
    int cnt;

    try
    {
      for ( ; ; )
      {
        // A write position of -2 means no start point has been set yet, so this pass skips the
        // server request and goes straight to waiting.
        if (cEnd > -2)
          synchronized (stmt.lock)
          {
            if (dead) return;

            stmt.request(IDSSocket.FETCH | IDSSocket.ROWS);
            // A negative count asks the server for rows in reverse order.
            stmt.sendInt(revs ? -next : next);
            stmt.verify(200);

            for (read = 0; read < next; read++)
            {
              // A negative count from the server marks the end of the rows.
              if ((cnt = stmt.readInt()) < 0) break;

              // The write position wraps around the ring in whichever direction rows are being
              // fetched.
              if (revs) { if (--cEnd < 0) cEnd = size - 1; }
              else if (++cEnd >= size) cEnd = 0;

              byte[][] row  = cache[cEnd];

              // An extra leading value carries the row status
              if (cnt > row.length)
              {
                stats[cEnd] = stmt.readInt();
                cnt--;
              }

              for (int col = 0; col < cnt; col++)
                row[col] = stmt.readArray();

              synchronized (this)
              {
                // A reader waiting in fetch() is woken only once enough rows have arrived; want is
                // then cleared so the notify is not repeated.
                if (++nRow >= want && want > 0)
                {
                  want = 0;
                  notify();
                }
              }
            }

            // On a short read a scrollable cache steps one slot past the last row so the edge can
            // be seen later; a forward-only reader stops, since no more rows exist.
            if (read < next) { if (scrl) cEnd += revs ? -1 : 1; else break; }
          }

        synchronized (this)
        {
          // A forward-only reader keeps fetching until more than half the cache is full, then
          // sleeps until fetch() drains it back down to half.
          if (scrl || nRow > (size >> 1))
          {
            // A negative idle count means a reader is waiting for the pre-fetch to go quiet; idle
            // is set to 1 and that reader is woken.
            if (idle++ < 0)
            {
              idle = 1;
              notify();
            }
            if (want > 0)
            {
              want = 0;
              notify();
            }
            wait();
          }

          // The next request asks only for as many rows as there are free slots.
          next = size - nRow;
        }
      }
    }
    catch (InterruptedException e) {}
    catch (Exception e) { xcept = e; }
    // Set on every exit path so waiting readers stop looping.
    dead = true;
  }


  /**
   *  Terminate Pre-fetch thread.
   *
   */
  public void close()
  {
    // Holding the statement lock keeps the interrupt from landing in the middle of a request or
    // reply.
    synchronized (stmt.lock)
    {
      dead = true;
      this.interrupt();
    }
  }


  /**
   *  Emulate ResultSet fetch by setting Result Set columns.
   *
   * @return     Number of columns set.
   * @exception  Exception  Unexpected error.
   */
  public int fetch(IDSResultSet rs, int orient, int offset) throws Exception
  {
    int row;
    int cnt;

    if (!scrl) row = 1;
    else
    {
      // Masking off the sign bit makes offsets of both 0 and Integer.MIN_VALUE count as misses.
      if (cPos >= -1 && (offset & ~(1 << 31)) != 0)
      {
        // An absolute offset only hits when it has the same sign as the anchor row; for example,
        // anchor 5 with offset 8 gives slot 3 when reading forward.
        row = (orient != IDSSocket.ABS) ? cPos + offset :
            (cRow ^ offset) >= 0 ? (offset - (revs ? cRow - size + 1 : cRow)) : -1;
      }
      else row = -1;

      // On a miss the caller gets an encoded distance instead of a row. A positive distance d
      // becomes -2d, and zero or a negative d becomes 2d-1, so the low bit carries the sign;
      // anchor() decodes it.
      if (row < 0 || row >= size)
      {
        synchronized (this)
        {
          // Before reporting a miss, wait in 10 ms steps until the pre-fetch thread is idle so the
          // cache positions are stable.
          while (!dead && idle <= 0)
          {
            idle = -1;
            wait(10L);
          }
          row = orient == IDSSocket.ABS ? 0 : cEnd - cPos;
          return row > 0 ? (-row << 1) : ((row << 1) - 1);
        }
      }
      orient = row;     // target cache position
      // This turns the slot into the number of rows that must be present; reverse fills count down
      // from the top of the ring.
      row = revs ? (size - row) : (row + 1);
    }

    synchronized (this)
    {
      // The loop ends when the row has arrived, the thread is dead, or the thread is idle, so a
      // reader is never stuck once the rows run out.
      while (nRow < row && !dead && idle <= 0)
      {
        want = row;
        wait(10L);
      }

      cnt = nRow;
    }

    if (cnt < row)
    {
      // A shortfall with no stored thread error means the end of the rows, so 0 is returned.
      if (xcept != null) throw xcept;
      else return 0;
    }
    else
    {
      if (scrl) cPos = orient;
      else if (++cPos >= size) cPos = 0;

      IDSColumn[] col = rs.columns;
      byte[][] tmp = cache[cPos];

      row = col.length;
      // Column 0 is skipped because the column array is 1-based: cache column i-1 feeds result set
      // column i.
      while (--row > 0)
      {
        col[row].binary = tmp[row - 1];
        col[row].szValue = null;
        col[row].lob = null;
      }

      rs.rowStat = stats[cPos];

      if (!scrl) synchronized (this)
        {
          nRow--;
          // Wake the pre-fetch thread only when it is idle and consumption has drained the cache
          // back to half, the same mark at which run() stops filling.
          if (idle > 0 && nRow <= (size >> 1))
          {
            idle = 0;
            notify();
          }
        }

      return col.length - 1;
    }
  }


  /**
   *  Fill current cache position from current ResultSet columns.
   *
   */
  protected void flush(IDSResultSet rs, boolean fc) throws SQLException
  {
    if (rs.getRow() == 0)
    {
      if (rs.isBeforeFirst())
      {
        cPos = cEnd = -1;

        // The reading direction is reset only when it actually changes; otherwise the cache is
        // still valid and nothing more is needed.
        if (revs || cRow != 1) { revs = false; cRow = 1; }
        else return;
      }
      else if (rs.isAfterLast())
      {
        cPos = cEnd = size;

        if (!revs || cRow != -1) { revs = true; cRow = -1; }
        else return;
      }
      else return;

      nRow = 0;     // invalidate cache
    }
    else
    {
      if (!fc)
      {
        revs = rs.stmt.rsHint == ResultSet.FETCH_REVERSE;

        // Without fc, the current row re-seeds the cache as its single row, and the pre-fetch then
        // carries on from it in the hinted direction.
        cPos = cEnd = revs ? size - 1 : 0;
        cRow = rs.currentRow;
        nRow = 1;
      }

      IDSColumn[] col = rs.columns;
      byte[][] tmp = cache[cPos];

      int idx = col.length;
      while (--idx > 0) tmp[idx - 1] = col[idx].binary;

      stats[cPos] = rs.rowStat;

      if (fc)
      {
        // With fc, only the current slot is refreshed, and the write position is pulled back to
        // it.
        cEnd = cPos;
        return;
      }
    }

    synchronized (this)
    {
      idle = 0;
      notify();
    }
  }


  /**
   *  Anchor Pre-fetch position to current cache position.
   *
   */
  protected void anchor(IDSSocket ss) throws SQLException
  {
    try
    {
      int pos = fetch(null, IDSSocket.REL, 0);

      // This decodes the value from fetch(): even results give -(n/2) and odd ones give (n+1)/2.
      // For example, -6 decodes to 3 and -1 decodes to 0.
      pos = (pos & 1) == 0 ? -(pos >> 1) : (pos + 1) >> 1;

      if (pos != 0)
      {
        synchronized (ss.lock)
        {
          ss.request(IDSSocket.FETCH | IDSSocket.POS);
          // The server is moved back by the number of rows read ahead but not yet consumed, so its
          // cursor lines up with the cache.
          ss.sendInt(-pos);
        }

        cEnd = cPos;
      }
    }
    catch (SQLException e) { throw e; }
    catch (Exception e) { stmt.onException(e); }
  }

}

/* IDSRSCache.java (End) */
