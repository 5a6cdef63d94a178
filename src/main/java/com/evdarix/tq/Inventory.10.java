package com.evdarix.tq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import com.evdarix.tq.tutorial.TutorialManager;

import java.util.ArrayList;

/**
 * Storage widths and heights are counts of cells, not pixels.
 */
public class Inventory extends RelativeLayout
{
    private int m_offlineStorageHeight;
    private int m_offlineStorageWidth;
    private int m_onlineStorageHeight;
    private int m_onlineStorageWidth;

    private int m_storageCellMargin;

    private ResourceManager m_resourceManager;

    private Rect m_offlineSelectedRect;
    private Rect m_onlineSelectedRect;

    private Bitmap m_cellBitmap;
    private int m_cellWidth;
    private int m_cellHeight;

    private ArrayList<InventoryItem> m_offlineStorageInventoryItems;
    private ArrayList<InventoryItem> m_onlineStorageInventoryItems;

    // the view that implements the cells and manages touches on the inventory
    private class StorageView extends View {
        private boolean m_online;
        private GestureDetector m_gestureDetector;
        private Rect m_selectedRect;
        private Paint m_paint;
        private Paint m_fillPaint;
        private Rect m_rect;
        private boolean m_notifyFirstDraw;

        private final int m_redColor = Color.argb(80, 150, 0, 0);
        private final int m_greenColor = Color.argb(80, 0, 50, 0);

        public StorageView(Context context, boolean online) {
            super(context);

            m_online = online;

            m_gestureDetector = new GestureDetector(
                    new StorageGestureListener(m_online));

            // This keeps a reference to the outer Rect, so changes to its bounds show on redraw.
            // The outer field must be set before this view is built, and a later new Rect there is
            // not seen.
            if (online) {
                m_selectedRect = m_onlineSelectedRect;
            }
            else {
                m_selectedRect = m_offlineSelectedRect;
            }

            m_paint = new Paint();
            m_paint.setStrokeWidth(2);
            m_paint.setColor(Color.rgb(255, 96, 0));
            m_paint.setStyle(Paint.Style.STROKE);

            m_fillPaint = new Paint();
            m_fillPaint.setColor(m_redColor);
            m_fillPaint.setStyle(Paint.Style.FILL);

            m_rect = new Rect();

            m_notifyFirstDraw = false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // The view only receives the rest of a gesture if this returns true for the down
            // event.
            return m_gestureDetector.onTouchEvent(event);
        }

        public void SetNotifyFirstDraw(boolean notify)
        {
            m_notifyFirstDraw = notify;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final ArrayList<InventoryItem> inventoryItemsList;

            final int storageWidth;
            final int storageHeight;
            if (m_online) {
                inventoryItemsList = m_onlineStorageInventoryItems;

                storageWidth = m_onlineStorageWidth * m_cellWidth;
                storageHeight = m_onlineStorageHeight * m_cellHeight;
            }
            else {
                storageWidth = m_offlineStorageWidth * m_cellWidth;
                storageHeight = m_offlineStorageHeight * m_cellHeight;

                inventoryItemsList = m_offlineStorageInventoryItems;
            }

            // draw the storage cells
            final Bitmap cellBitmap = m_cellBitmap;
            final int cellWidth = m_cellWidth;
            final int cellHeight = m_cellHeight;
            for (int i = 0; i < storageWidth; i += cellWidth +
                    m_storageCellMargin) {
                for (int j = 0; j < storageHeight; j += cellHeight +
                        m_storageCellMargin) {
                    canvas.drawBitmap(cellBitmap, i, j, null);
                }
            }

            // draw the items
            int inventoryItemsListSize = inventoryItemsList.size();
            for (int i = 0; i < inventoryItemsListSize; ++i) {
                final InventoryItem item = inventoryItemsList.get(i);
                final Bitmap bitmap = item.GetBitmap();

                if (bitmap != null) {
                    // m_rect is reused across draws, and copying into it keeps the inset below off
                    // the item's own rect.
                    m_rect.set(item.GetDestRect());

                    // Clamped to at least 1.0, so bitmaps are never shrunk below their own pixel
                    // size.
                    final double densityScaleFactor =
                            Math.max(
                                    m_resourceManager.GetDensityScaleFactor(),
                                    1.0);

                    final int bitmapWidth = (int)(bitmap.getWidth() *
                            densityScaleFactor);

                    final int bitmapHeight = (int)(bitmap.getHeight() *
                            densityScaleFactor);

                    if (!item.CanUse()) {
                        m_fillPaint.setColor(m_redColor);
                    }
                    else {
                        m_fillPaint.setColor(m_greenColor);
                    }

                    canvas.drawRect(m_rect, m_fillPaint);

                    // need to center the bitmap since it might be scaled.
                    m_rect.inset(
                            Math.max(0, (m_rect.width() - bitmapWidth) / 2),
                            Math.max(0, (m_rect.height() - bitmapHeight) / 2));

                    canvas.drawBitmap(bitmap, null, m_rect, null);
                }
            }

            // Drawn last so the selection outline sits on top of the items.
            if (!m_selectedRect.isEmpty()) {
                canvas.drawRect(m_selectedRect, m_paint);
            }

            // Cleared after firing, so each SetNotifyFirstDraw(true) yields one tutorial event.
            if (m_notifyFirstDraw) {
                TutorialManager.GetInstance().OnEvent(
                        TutorialManager.Event.INVENTORY_ON_FIRST_DRAW);

                m_notifyFirstDraw = false;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Size is n cells plus the n - 1 gaps between them, e.g. 5 cells of 40 with a margin
            // of 4 give 216. The measure specs are ignored.
            int desiredWidth =
                    m_offlineStorageWidth * m_cellWidth +
                    (m_offlineStorageWidth - 1) * m_storageCellMargin;
            int desiredHeight =
                    m_offlineStorageHeight * m_cellHeight +
                    (m_offlineStorageHeight - 1) * m_storageCellMargin;

            if (m_online) {
                desiredWidth =
                        m_onlineStorageWidth * m_cellWidth +
                                (m_onlineStorageWidth - 1) * m_storageCellMargin;
                desiredHeight =
                        m_onlineStorageHeight  * m_cellHeight  +
                                (m_onlineStorageHeight  - 1) * m_storageCellMargin;
            }

            setMeasuredDimension(desiredWidth, desiredHeight);
        }
    }
}
