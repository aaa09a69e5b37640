package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;
import android.database.MatrixCursor;

/** Cursor helpers of the paging queries that the DAOs share. */
final class PagingCursors {
  private PagingCursors() {
  }

  /**
   * A copy of a page that can be rewound: the paging source's cursor only steps forward. Values are
   * kept as the text the cursor reads, or null.
   */
  static Cursor rewindable(final Cursor forward) {
    final MatrixCursor copy = new MatrixCursor(forward.getColumnNames(), forward.getCount());
    while (forward.moveToNext()) {
      final Object[] row = new Object[forward.getColumnCount()];
      for (int i = 0; i < row.length; i++) {
        row[i] = forward.isNull(i) ? null : forward.getString(i);
      }
      copy.addRow(row);
    }
    forward.close();
    return copy;
  }
}
