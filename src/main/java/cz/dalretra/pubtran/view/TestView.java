/*
 * Debug view that draws a ride on a uniform square grid: the grid cells from RideLocator, each
 * stop, one fixed location cell and the ride geometry. setData must be called before the first
 * draw, because onDraw reads both ride and grid. Grid keys are "x-y" strings that are parsed back
 * to integers to find the drawing bounds.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.utils.RideLocator;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.List;
import java.util.Map;

public class TestView extends View {

    private Paint paint = new Paint();
    private Paint linePaint;
    private Paint locationPaint;
    private Paint stopPaint;

    private JourneyPartRide ride;
    /**
     * Keys are "x-y" cell coordinates; only the keys are drawn, the integer lists are not read.
     */
    private Map<String, List<Integer>> grid;

    public TestView(Context context) {
        super(context);

        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setStrokeWidth(4);

        locationPaint = new Paint();
        locationPaint.setColor(0xFF3333FF);

        stopPaint = new Paint();
        stopPaint.setColor(Color.GREEN);
    }

    public void setData(JourneyPartRide ride) {
        this.ride = ride;
        this.grid = RideLocator.createGrid(ride);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawing is skipped on a zero-sized canvas, where the cell size would be zero.
        if (canvas.getWidth() == 0 || canvas.getHeight() == 0) {
            return;
        }

        canvas.drawARGB(255, 230, 230, 230);

        int[][] grid2 = new int[grid.keySet().size()][];
        int i = 0;
        for (String key : grid.keySet()) {
            String[] parts = key.split("-");
            grid2[i] = new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            i++;
        }

        // The first cell seeds the bounds, so the grid needs at least one key.
        int minX = grid2[0][0];
        int minY = grid2[0][1];
        int maxX = grid2[0][0];
        int maxY = grid2[0][1];
        for (int[] coord : grid2) {
            if (coord[0] < minX) minX = coord[0];
            if (coord[0] > maxX) maxX = coord[0];
            if (coord[1] < minY) minY = coord[1];
            if (coord[1] > maxY) maxY = coord[1];
        }

        // One cell per integer coordinate, inclusive: x from 3 to 7 on a 500 px wide canvas gives
        // 500 / 5 = 100 px per cell.
        float stepX = canvas.getWidth() / (float)(maxX - minX + 1);
        float stepY = canvas.getHeight() / (float)(maxY - minY + 1);

        // Both axes use the smaller step so cells stay square and the whole grid fits.
        float step = Math.min(stepX, stepY);

        // draw obstacles (blocks of the grid)
        for (int[] coord : grid2) {
            float left = step * (coord[0] - minX);
            float top = step * (coord[1] - minY);
            canvas.drawRect(left, top, left + step, top + step, paint);
        }

        // draw stops
        for (RouteItem stop : ride.getRoute()) {
            double[] coord = RideLocator.latLonToGrid(stop.getLat(), stop.getLon());

            // Stop coordinates are truncated to a whole cell, while the geometry below keeps
            // fractional grid positions.
            float left = step * (((int)coord[0]) - minX);
            float top = step * (((int)coord[1]) - minY);
            canvas.drawRect(left, top, left + step, top + step, stopPaint);
        }

        // draw my location
        double[] coord = RideLocator.latLonToGrid(50.0714197, 14.40091319999999);
        // The fixed coordinate pair is converted and drawn like a stop, in the location colour.
        float left = step * (((int)coord[0]) - minX);
        float top = step * (((int)coord[1]) - minY);
        canvas.drawRect(left, top, left + step, top + step, locationPaint);

        // draw line
        List<Point> geom = ride.getGeometry();
        // Segments alternate yellow and red by index, so adjacent segments stay distinct; fewer
        // than two points draw nothing.
        for (i = 0; i < geom.size()-1; i++) {
            Point p1 = geom.get(i);
            Point p2 = geom.get(i + 1);

            double[] p1grid = RideLocator.latLonToGrid(p1.lat, p1.lon);
            double[] p2grid = RideLocator.latLonToGrid(p2.lat, p2.lon);

            float x1 = (float)((p1grid[0] - minX) * step);
            float y1 = (float)((p1grid[1] - minY) * step);
            float x2 = (float)((p2grid[0] - minX) * step);
            float y2 = (float)((p2grid[1] - minY) * step);

            linePaint.setColor(i%2 == 0 ? Color.YELLOW : Color.RED); // to distinguish segments
            canvas.drawLine(x1, y1, x2, y2, linePaint);
        }

    }

}
