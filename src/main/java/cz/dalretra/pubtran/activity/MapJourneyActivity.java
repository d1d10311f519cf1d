/*
 * Shows one journey on the map. The journey arrives as a parcelable intent extra, and its whole
 * geometry frames the view. Each part that has geometry is drawn as a colored line, joined to the
 * previous drawn part by a grey connector. Framing and drawing run from the map-surface callback,
 * guarded by a flag so they happen once per activity instance.
 */
package cz.dalretra.pubtran.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.mapmodule.LineModule;
import cz.obrirel.libmapy.util.MapSpaceUtils;
import cz.obrirel.libmapy.util.RectD;

import java.util.ArrayList;
import java.util.List;

public class MapJourneyActivity extends MapActivity {
    private Journey journey;
    private List<Point> geometry;
    private boolean space;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getToolbar(), R.string.journey_map);
        journey = LaunchIntent.getJourney(getIntent());
        this.geometry = journey.getGeometry();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.setMapRenderStateChangeListener(this);
    }

    @Override
    public void onMapSurfaceCreated() {
        super.onMapSurfaceCreated();
        // The flag is set in prepareSpace, so a recreated surface neither re-frames the view nor
        // adds duplicate line modules.
        if (!space) {
            prepareSpace();
            prepareLines();
        }
    }

    private void prepareSpace() {
        space = true;
        RectD journeyRect = MapSpaceUtils.computeSpaceForPoints(geometry);
        controller.showSpace(journeyRect, 100f, 100f, 100f, 100f, false);
    }

    private void prepareLines() {
        Point lastUsedPoint = null;
        List<JourneyPart> parts = journey.getParts();
        // Parts without geometry are skipped and do not reset lastUsedPoint. If parts A, B (empty)
        // and C come in that order, the grey connector runs from A's last point to C's first.
        for (JourneyPart part : parts) {
            if (part.getGeometry() == null || part.getGeometry().isEmpty()) {
                continue;
            }
            addJourneyPart(part, lastUsedPoint);
            lastUsedPoint = part.getGeometry().get(part.getGeometry().size() - 1);
        }
    }

    private void addJourneyPart(JourneyPart part, Point lastUsedPoint) {
        LineModule lm = new LineModule(5f, part.getColor(), 0, 0, part.getGeometry());
        controller.addMapModule(lm);
        // The first drawn part has no predecessor, so only later parts get a connector.
        if (lastUsedPoint != null) {
            // create a break path
            ArrayList<Point> points = new ArrayList<>();
            points.add(lastUsedPoint);
            points.add(part.getGeometry().get(0));
            LineModule between = new LineModule(5f, Color.rgb(155, 155, 155), 0, 0, points);
            controller.addMapModule(between);
        }
    }

    public static class LaunchIntent {
        public static Intent create(Context context, Journey journey) {
            Intent intent = new Intent(context, MapJourneyActivity.class);
            intent.putExtra("journey", journey);
            return intent;
        }

        /**
         * Reads back the extra under the same key that create writes it with.
         */
        public static Journey getJourney(Intent intent) {
            return intent.getParcelableExtra("journey");
        }
    }
}
