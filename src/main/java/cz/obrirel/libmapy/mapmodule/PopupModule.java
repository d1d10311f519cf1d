/*
 * Renders a map popup bubble into a bitmap and shows it as a textured native map object anchored
 * at the described location. createPopupImage builds the image from the bubble sprite, an optional
 * action icon with a divider line, title and subtitle text cut to the free width, and an optional
 * arrow triangle. It also sets the size fields (width, heights, text width, arrow offset) that
 * getPopupSpace, computePopupOffsetY and onCreateNativeObjects read afterwards, so it must run
 * first. onCreateNativeObjects creates the object and hides the popup's POI, and
 * onDestroyNativeObject undoes both. Clicks are split between the body and the action icon by
 * testing the icon bounds stored during image creation.
 */
package cz.obrirel.libmapy.mapmodule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.util.DrawableUtils;
import cz.dalretra.pubtran.R;

import java.util.LinkedList;
import java.util.List;

public class PopupModule extends MapModule {

    /**
     * Objekt obsahující popis akce pro ikonu umístěnou vpravo v popup módu.
     */
    public static class ActionIcon {

        /**
         * Konstanta představující bezbarvost.
         */
        public static final int NO_COLOR = -1;

        /**
         * Drawable obrázek ikony.
         */
        public final Drawable drawable;

        /**
         * Barva ikony. V případě bezbarevnosti je hodnota {@link #NO_COLOR}.
         */
        public final int color;

        /**
         * The color is applied later as a SRC_ATOP tint over the icon bitmap, unless it equals
         * Color.WHITE.
         */
        public ActionIcon(Drawable drawable, int color) {
            this.drawable = drawable;
            this.color = color;
        }

        public ActionIcon(Drawable drawable) {
            this.drawable = drawable;
            // NO_COLOR is -1, which is the same int as Color.WHITE (0xFFFFFFFF), so
            // createPopupImage skips the tint for icons built with this constructor.
            this.color = NO_COLOR;
        }
    }

    /**
     * Listener pro kliknutí na popup.
     */
    public interface PopupListener {

        /**
         * Zavoláno při kliknutí na popup.
         *
         * @param module Popup modul na kterém bylo kliknuto.
         */
        void onClick(PopupModule module);

        /**
         * Zavoláno při kliknutí na {@link ActionIcon}.
         *
         * @param module Popup modul na kterém bylo kliknuto.
         */
        void onActionClick(PopupModule module);
    }

    /**
     * Listener zavolaný při odstranění popup modulu z mapy.
     */
    public interface OnPopupDismissListener {

        /**
         * Zavoláno při odstranění popup modulu z mapy.
         */
        void onPopupDismissed();
    }

    /**
     * Implementace listeneru kliknutí pro popup.
     */
    private static class InternalPopupClickListener implements OnMapModuleClickListener {

        @Override
        public boolean onLongClick(MapModule module, double lat, double lon) {
            // The long click is consumed only when a PopupListener is set, and no callback is
            // fired for it.
            PopupModule popupModule = (PopupModule)module;
            return popupModule.mPopupListener != null;
        }

        @Override
        public boolean onClick(MapModule module, double x, double y) {
            PopupModule popupModule = (PopupModule)module;
            // Returning false when no listener is set leaves the click unconsumed.
            if (popupModule.mPopupListener == null) {
                return false;
            }
            // mActionIconBounds is in bitmap pixels, so the click coordinates are multiplied by
            // the density scale before the test. The bounds stay null until createPopupImage has
            // drawn an action icon, and every click outside them goes to onClick.
            if (popupModule.mActionIconBounds != null
                    && popupModule.mActionIconBounds.contains((int)(x * popupModule.mDensityScale), (int)(y * popupModule.mDensityScale))) {
                popupModule.mPopupListener.onActionClick(popupModule);
            } else {
                popupModule.mPopupListener.onClick(popupModule);
            }
            return true;
        }
    }

    /**
     * Metriky pro popup přepočtené podle hustoty displeje.
     */
    private static class PopupMetrics {

        // Konstanty v dp
        private static final int POPUP_REAL_HEIGHT = 76;

        /**
         * Minimum distance of the arrow from either bubble edge, used both by computeArrowOffset
         * and by the clamp in createPopupImage.
         */
        private static final int POPUP_ARROW_OFFSET_X = 30;

        /**
         * Vertical overlap between the bubble bitmap bottom and the triangle. It is subtracted
         * from the total height and from the triangle's top position.
         */
        private static final float POPUP_ARROW_OFFSET_Y = 17;

        private static final float POPUP_ARROW_CENTER_CORRECTION = 9;

        private static final int POPUP_PADDING_LEFT = 18;

        private static final int POPUP_PADDING_RIGHT = 18;

        /**
         * Band at the top of the bubble sprite above the visible bubble. The text, the icon, the
         * divider and the icon tap area are all placed below it.
         */
        private static final int POPUP_SHADOW_TOP = 6;

        private static final int POPUP_TITLE_SIZE = 18;

        private static final int POPUP_SUBTITLE_SIZE = 14;

        private static final int POPUP_LINE_SPACING = 4;

        private static final int POPUP_PADDING_LEFT_EDGE = 8;

        private static final float ARROW_ICON_LEFT = 0;

        private static final int ARROW_ICON_TOP = 19;

        private static final int POPUP_OFFSET_Y = 3;

        private static final int POPUP_ARROW_ICON_PADDING = 7;

        private static final int POPUP_ARROW_ICON_OFFSET = 3;

        private static final int POPUP_ARROW_ICON_SIZE = 20;

        private static final int ARROW_ICON_PLACEHOLDER_SIZE = 15;

        // Přepočtené metriky ve správném rozlišení
        final float realPopupHeight;

        final float arrowOffsetX;

        final float arrowOffsetY;

        final float arrowCenterCorrection;

        final float paddingLeft;

        final float paddingRight;

        final float topShadowHeight;

        final float lineSpacing;

        final float titleSize;

        final float subtitleSize;

        final float arrowIconPlaceholderSize;

        final float arrowIconLeft;

        final float arrowIconTop;

        final float paddingLeftEdge;

        final float popupOffsetY;

        final float arrowIconOffset;

        final float arrowIconPadding;

        final float arrowIconSize;

        /**
         * Vrací metriky v rozdílném rozlišení pro výkreslování popupu.
         *
         * @param densityScale Koeficient měřítka hustoty pixelů.
         */
        private PopupMetrics(float densityScale) {
            // Every dp constant is multiplied by the display density. For example, at density 2.0
            // realPopupHeight becomes 152 px and arrowOffsetX becomes 60 px.
            realPopupHeight = POPUP_REAL_HEIGHT * densityScale;
            arrowOffsetX = POPUP_ARROW_OFFSET_X * densityScale;
            arrowOffsetY = POPUP_ARROW_OFFSET_Y * densityScale;
            arrowCenterCorrection = POPUP_ARROW_CENTER_CORRECTION * densityScale;
            paddingLeft = POPUP_PADDING_LEFT * densityScale;
            paddingRight = POPUP_PADDING_RIGHT * densityScale;
            topShadowHeight = POPUP_SHADOW_TOP * densityScale;
            titleSize = POPUP_TITLE_SIZE * densityScale;
            subtitleSize = POPUP_SUBTITLE_SIZE * densityScale;
            lineSpacing = POPUP_LINE_SPACING * densityScale;
            paddingLeftEdge = POPUP_PADDING_LEFT_EDGE * densityScale;
            arrowIconLeft = ARROW_ICON_LEFT * densityScale;
            arrowIconTop = ARROW_ICON_TOP * densityScale;
            popupOffsetY = POPUP_OFFSET_Y * densityScale;
            arrowIconPadding = POPUP_ARROW_ICON_PADDING * densityScale;
            arrowIconOffset = POPUP_ARROW_ICON_OFFSET * densityScale;
            arrowIconSize = POPUP_ARROW_ICON_SIZE * densityScale;
            arrowIconPlaceholderSize = ARROW_ICON_PLACEHOLDER_SIZE * densityScale;
        }
    }

    private PopupDescription mPopupDescription;

    private boolean mCentered;

    private float mOffsetX;

    private float mOffsetY;

    /**
     * NaN means no offset was set through setArrowOffsetX. createPopupImage then computes the
     * offset from the map position instead of clamping a given value.
     */
    private float mArrowOffsetX = Float.NaN;

    /**
     * Pixel width available for text. It is reduced by the icon width in createPopupImage before
     * drawContent uses it.
     */
    private int mMaxTextLength;

    /**
     * Total bitmap height, including the triangle when the arrow is shown.
     */
    private int mPopupHeight;

    private int mPopupBubbleHeight;

    private int mPopupWidth;

    private boolean mPopupArrowVisible;

    private float mDensityScale;

    private PopupMetrics mMetrics;

    private ActionIcon mActionIconDrawable;

    /**
     * Tap area of the action icon in bitmap pixels, set only when an action icon is drawn.
     */
    private Rect mActionIconBounds;

    private PopupListener mPopupListener;

    private OnPopupDismissListener mOnPopupDismissListener;

    /**
     * Non-null only between onCreateNativeObjects and onDestroyNativeObject.
     */
    private NTexturedObject mPopupImageObject;

    private String mIconDir = "";

    private MapSpaceInfo mMapSpaceInfo;

    private Context mContext;

    private Resources mResources;

    /**
     * Default draw order given to the native object at creation. setOrder can change it later.
     */
    public static short ORDER = Short.valueOf((short) 32765);

    /**
     * Character cap applied by cutText to every text line, titles included, before any pixel
     * measuring.
     */
    private static final int MAX_SUBTITLE_LENGTH = 50;

    private static final int DIVIDER_COLOR = 0xffECECEC;

    /**
     * @param context   Kontext, ze kterého je volán konstruktor (například aktivita)
     * @param popup     Popis položky
     * @param centered  Příznak centrovaného uzlu
     * @param offsetX   Posunutí popupovacího bubliny v pixelech v ose x (+ je doprava)
     * @param offsetY   Posunutí popupovacího bubliny v pixelech v ose y (+ je dolů)
     * @param spaceInfo Objekt obsahující informace vlastnosti aktuální mapy.
     * @param actionIcon Informace o ikoně akce v pravé části popupu.
     * @param showPopupArrow Příznak zdalí se má kreslit šipka popupu.
     */
    public PopupModule(Context context, PopupDescription popup, boolean centered, float offsetX, float offsetY, MapSpaceInfo spaceInfo, ActionIcon actionIcon, boolean showPopupArrow) {
        mContext = context;
        mResources = context.getResources();
        mPopupDescription = popup;
        mMapSpaceInfo = spaceInfo;
        mCentered = centered;
        // Density is read once here, and the metrics are precomputed from it for the life of the
        // module.
        mDensityScale = mResources.getDisplayMetrics().density;
        mMetrics = new PopupMetrics(mDensityScale);
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        mActionIconDrawable = actionIcon;
        mPopupArrowVisible = showPopupArrow;
        // Installs the internal listener, so callers react to clicks through setPopupListener.
        setOnMapModuleClickListener(new InternalPopupClickListener());
    }

    /**
     * Converts the marker's horizontal mercator distance to the left and right map edges into
     * pixels (distance / metersPerPx * density). It then places the arrow so the bubble stays on
     * screen. Example with width 300 and minimum 60: a marker 100 px from the left edge gives 100,
     * 40 px from the left gives 60, and 100 px from the right gives 300 - 100 = 200. Reads
     * mPopupWidth, so it must run after createPopupImage sets it.
     */
    private float computeArrowOffset() {
        RectD mapSpace = mMapSpaceInfo.getMapSpace();
        float metersPerPx = mMapSpaceInfo.getMetersPerPx();

        double space1 = mPopupDescription.location.getMercatorX() - mapSpace.left;
        double space2 = mapSpace.right - mPopupDescription.location.getMercatorX();

        double destSpace1 = (space1 / metersPerPx) * mDensityScale;
        double destSpace2 = (space2 / metersPerPx) * mDensityScale;

        double arrowOffsetX;
        float halfWidth = ((float)mPopupWidth * 0.5f);

        // A centered popup, or one with more than half the width free on both sides, keeps the
        // arrow in the middle.
        if(!mCentered && !(destSpace1 > halfWidth && destSpace2 > halfWidth)) {
            if(destSpace1 < halfWidth) {
                arrowOffsetX = (destSpace1 > mMetrics.arrowOffsetX) ? destSpace1 : mMetrics.arrowOffsetX;
            } else {
                arrowOffsetX = (destSpace2 > mMetrics.arrowOffsetX) ? mPopupWidth - destSpace2 : mPopupWidth - mMetrics.arrowOffsetX;
            }
        } else {
            arrowOffsetX = halfWidth;
        }

        return (float)arrowOffsetX;
    }

    /**
     * With the arrow shown, the bubble is shifted by popupOffsetY. Without it, the part of the
     * sprite below the shadow band plus the visible height is subtracted. Example at density 2
     * with a 170 px sprite: 170 - 12 - 152 = 6 px. This depends on mPopupBubbleHeight, so it is
     * only valid after createPopupImage.
     */
    private float computePopupOffsetY() {
        float computedPopupOffset = mPopupArrowVisible
                ? mOffsetY - mMetrics.popupOffsetY
                : mOffsetY - (mPopupBubbleHeight - mMetrics.topShadowHeight - mMetrics.realPopupHeight);
        return computedPopupOffset;
    }

    /**
     * First cuts the string to 50 characters, then returns it unchanged if its measured width fits
     * maxLength. Otherwise it drops one trailing character at a time until the width fits
     * maxLength minus the width of endCharacter, then appends endCharacter. The paint's current
     * typeface and size decide the widths, so callers set them first.
     */
    private static String cutText(String cutString, int maxLength, String endCharacter, Paint paint) {
        if (cutString.length() > MAX_SUBTITLE_LENGTH) {
            cutString = cutString.substring(0, MAX_SUBTITLE_LENGTH);
        }
        float measuredText = paint.measureText(cutString);
        if (measuredText <= maxLength) {
            return cutString;
        }
        float maxTextLength = maxLength - paint.measureText(endCharacter);
        measuredText = paint.measureText(cutString);
        while (measuredText > maxTextLength) {
            cutString = cutString.substring(0, cutString.length() - 1);
            measuredText = paint.measureText(cutString);
        }
        return cutString + endCharacter;
    }

    /**
     * Picks one of three layouts and centers the text block vertically in the visible bubble below
     * the shadow band. Each startY is a title baseline, so titleSize is added on top of the
     * centering. At density 1 with one subtitle, textHeight = 18 + 14 + 4 = 36 and startY = 6 + 18
     * + (76 - 36) / 2 = 44, putting the subtitle baseline at 62. An address without a subtitle
     * falls to the title-only layout, so the address is not drawn.
     */
    private void drawContent(Canvas canvas, Paint paint) {
        String title = mPopupDescription.title;
        String subtitle = mPopupDescription.subtitle;
        String address = mPopupDescription.subtitle2;
        final float textHeight;
        final float startY;
        if(subtitle != null && !subtitle.isEmpty() && address != null && !address.isEmpty()) {
            textHeight = mMetrics.titleSize + (mMetrics.subtitleSize * 2) + (mMetrics.lineSpacing * 2);
            startY = mMetrics.topShadowHeight + mMetrics.titleSize + (mMetrics.realPopupHeight - textHeight) * 0.5f;
            drawTitle(canvas, paint, startY, title);
            drawSubtitle(canvas, paint, startY + (mMetrics.subtitleSize + mMetrics.lineSpacing), subtitle);
            drawSubtitle(canvas, paint, startY + (2 * mMetrics.subtitleSize + (2 * mMetrics.lineSpacing)), address);
        } else if (subtitle != null && !subtitle.isEmpty()) {
            textHeight = mMetrics.titleSize + mMetrics.subtitleSize + mMetrics.lineSpacing;
            startY = mMetrics.topShadowHeight + mMetrics.titleSize + (mMetrics.realPopupHeight - textHeight) * 0.5f;
            drawTitle(canvas, paint, startY, title);
            drawSubtitle(canvas, paint, startY + (mMetrics.subtitleSize + mMetrics.lineSpacing), subtitle);
        } else {
            // Title-only baseline: at density 1 this is 6 + (76 + 18) / 2 = 53.
            drawTitle(canvas, paint, (mMetrics.topShadowHeight + ((mMetrics.realPopupHeight + mMetrics.titleSize) * 0.5f)), title);
        }
    }

    private void drawSubtitle(Canvas canvas, Paint paint, float y, String subtitle) {
        // The paint is shared with the rest of createPopupImage, so typeface, color and size are
        // set on every call before measuring.
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(mMetrics.subtitleSize);
        subtitle = cutText(subtitle, mMaxTextLength, "...", paint);
        canvas.drawText(subtitle, mMetrics.paddingLeft, y, paint);
    }

    private void drawTitle(Canvas canvas, Paint paint, float y, String title) {
        // The text is cut against mMaxTextLength, which already has the icon width removed because
        // drawContent runs after that reduction.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.BLACK);
        paint.setTextSize(mMetrics.titleSize);
        title = cutText(title, mMaxTextLength, "...", paint);
        canvas.drawText(title, mMetrics.paddingLeft, y, paint);
    }

    public Bitmap createPopupImage() {
        Resources res = mContext.getResources();
        Bitmap popupImage = BitmapFactory.decodeResource(res, R.drawable.tx_popup);
        Bitmap popupTriangle = BitmapFactory.decodeResource(res, R.drawable.tx_popup_bubble_default);
        // These size fields are set here and are read later by computeArrowOffset,
        // computePopupOffsetY, getPopupSpace and onCreateNativeObjects.
        mPopupBubbleHeight = popupImage.getHeight();
        int popupTriangleWidth = popupTriangle.getWidth();
        int popupTriangleHeight = popupTriangle.getHeight();
        mPopupWidth = popupImage.getWidth();
        if (mPopupArrowVisible) {
            // The triangle overlaps the bubble by arrowOffsetY. For example, a 170 px bubble, a 40
            // px triangle and a 34 px overlap give a height of 176.
            mPopupHeight = (int)(mPopupBubbleHeight + popupTriangleHeight - mMetrics.arrowOffsetY);
        } else {
            mPopupHeight = mPopupBubbleHeight;
        }
        // Text width must be set before the action icon block, which reduces it further.
        mMaxTextLength = (int)(mPopupWidth - mMetrics.paddingLeft - mMetrics.paddingRight);

        //jestliže není nastavena hodnota arrowOffsetX
        if(Double.isNaN(mArrowOffsetX)) {
            // Must run after mPopupWidth is set above, since the computation uses half the width.
            mArrowOffsetX = computeArrowOffset();
        } else {
            //kontrola, jestli šipka není mimo hranice
            mArrowOffsetX = mArrowOffsetX < mMetrics.arrowOffsetX  ? mMetrics.arrowOffsetX : (mArrowOffsetX > (mPopupWidth - mMetrics.arrowOffsetX) ? (mPopupWidth - mMetrics.arrowOffsetX) : mArrowOffsetX);
        }

        //výsledná bitmapa popupu
        final Bitmap resultBitmap = Bitmap.createBitmap(mPopupWidth, mPopupHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);

        //nejprve vykreslíme sprite tvaru popup bubliny bez šipky
        canvas.drawBitmap(popupImage, 0, 0, paint);
        // The sprite has already been copied onto the result, so its pixels are released right
        // away.
        popupImage.recycle();

        //vykreslení ikony akce v pravé části popupu, pokud je nastavena
        if(mActionIconDrawable != null) {
            Bitmap actionIconBitmap = DrawableUtils.drawableToBitmap(mActionIconDrawable.drawable);
            int iconWidth = actionIconBitmap.getWidth();
            int iconHeight = actionIconBitmap.getHeight();
            // Right-aligns the icon inside paddingRight and centers it vertically in the visible
            // bubble area.
            int iconLeft = (int)((float)mPopupWidth - iconWidth - mMetrics.paddingRight);
            int iconTop = (int)(mMetrics.topShadowHeight + (mMetrics.realPopupHeight - iconHeight) / 2f);

            // The tap area is wider than the icon: it reaches paddingRight to the right and
            // paddingRight minus paddingLeftEdge to the left, and spans the full visible height.
            // Its left edge also positions the divider.
            mActionIconBounds = new Rect(
                    (int)(iconLeft - mMetrics.paddingRight + mMetrics.paddingLeftEdge),
                    (int)mMetrics.topShadowHeight,
                    (int)(iconLeft + iconWidth + mMetrics.paddingRight),
                    (int)(mMetrics.topShadowHeight + mMetrics.realPopupHeight));

            //oddělovací linka
            paint.setColor(DIVIDER_COLOR);
            paint.setStrokeWidth(mDensityScale);
            canvas.drawLine(mActionIconBounds.left,
                    mMetrics.topShadowHeight,
                    mActionIconBounds.left,
                    mMetrics.topShadowHeight + mMetrics.realPopupHeight,
                    paint);

            // Since NO_COLOR equals Color.WHITE, icons without a color are drawn untinted.
            if (mActionIconDrawable.color != Color.WHITE) {
                paint.setColorFilter(new PorterDuffColorFilter(mActionIconDrawable.color, PorterDuff.Mode.SRC_ATOP));
            }

            canvas.drawBitmap(actionIconBitmap, iconLeft, iconTop, paint);
            // The filter is cleared so the text and the triangle drawn next with the same paint
            // are not tinted.
            paint.setColorFilter(null);

            // Removes the icon width plus a left padding from the text width, so text stops before
            // the icon.
            mMaxTextLength -= iconWidth + mMetrics.paddingLeft;
        }

        drawContent(canvas, paint);

        if(mPopupArrowVisible) {
            //vykreslení šipky popupu
            float arrowLeft = (mArrowOffsetX - (((float)popupTriangleWidth) * 0.5f));
            canvas.drawBitmap(popupTriangle, arrowLeft + mMetrics.arrowCenterCorrection, (mPopupBubbleHeight - mMetrics.arrowOffsetY), paint);
        }

        // Recycled on both paths, since it is decoded whether or not the arrow is drawn.
        popupTriangle.recycle();

        return resultBitmap;
    }

    /**
     * Only notifies the listener; it does not destroy the native object or restore the hidden POI
     * itself.
     */
    public void dismiss() {
        if(mOnPopupDismissListener != null) {
            mOnPopupDismissListener.onPopupDismissed();
        }
    }

    public ActionIcon getActionIconDrawable() {
        return mActionIconDrawable;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * @return pozice šipky vůči počátku souřadnic bubliny
     */
    public float getArrowOffsetX() {
        return mArrowOffsetX;
    }

    @Override
    public List<NMapObject> getNativeObjects() {
        // Returns null, not an empty list, when no native object currently exists.
        List<NMapObject> list;
        if(mPopupImageObject != null) {
            list = new LinkedList<NMapObject>();
            list.add(mPopupImageObject);
        } else {
            list = null;
        }
        return list;
    }

    public float getOffsetX() {
        return mOffsetX;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public OnPopupDismissListener getOnPopupDismissListener() {
        return mOnPopupDismissListener;
    }

    public int getPopupBubbleHeight() {
        return mPopupBubbleHeight;
    }

    /**
     * @return Výška bitmapy popupu v px (vč. šipky).
     */
    public int getPopupHeight() {
        return mPopupHeight;
    }

    public PopupListener getPopupListener() {
        return mPopupListener;
    }

    /**
     * Converts the popup's pixel extent into map units around the marker, each pixel distance
     * being px * mpp / density. Example with mpp 2, density 2, arrow offset 150 and offsetX 0: the
     * left edge is markerX - 150 and a 300 px width spans 300. The result is meaningful only after
     * createPopupImage has set the width, the height and the arrow offset.
     */
    public RectD getPopupSpace(MapSpaceInfo spaceInfo) {
        AnuLocation location = mPopupDescription.location;
        float mpp = spaceInfo.getMetersPerPx();

        double markerX = location.getMercatorX();
        double markerY = location.getMercatorY();

        double popupX = markerX - mArrowOffsetX * mpp / mDensityScale - mOffsetX * mpp / mDensityScale;
        float popupOffsetY = computePopupOffsetY() * mpp;
        double popupY = markerY + popupOffsetY / mDensityScale;

        return new RectD(popupX, popupY, popupX + (mPopupWidth * mpp) / mDensityScale, markerY + (mPopupHeight * mpp) / mDensityScale + popupOffsetY / mDensityScale);
    }

    public int getPopupWidth() {
        return mPopupWidth;
    }

    public float getScale() {
        // Delegates to the native object, which exists only after onCreateNativeObjects.
        return mPopupImageObject.getScale();
    }

    public boolean isCentered() {
        return mCentered;
    }

    public boolean isPopupArrowVisible() {
        return mPopupArrowVisible;
    }

    @Override
    public void onAddedToMapControl() {
        // Resets mIconDir on each addition to a map control.
        mIconDir = "";
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(NMapControl mapControl) {
        // createPopupImage must run before setOffset below, because it sets mArrowOffsetX and
        // mPopupHeight.
        mPopupImageObject = new NTexturedObject(createPopupImage(), mDensityScale);
        mPopupImageObject.setPosition(mPopupDescription.location.getLatitude(), mPopupDescription.location.getLongitude());
        // The offset passes the arrow position plus the horizontal shift and the full bitmap
        // height plus the vertical shift, so the marker location lines up with the arrow rather
        // than the bitmap's corner.
        mPopupImageObject.setOffset(mArrowOffsetX + mOffsetX, mPopupHeight + computePopupOffsetY());
        mPopupImageObject.setOrder(ORDER);
        mPopupImageObject.setOnNativeObjectClickListener(new MapModule.InternalClickListener());

        List<NMapObject> objects = new LinkedList<NMapObject>();
        objects.add(mPopupImageObject);

        //skrytí POI, ke kterému popup patří
        if(mPopupDescription.poiId != 0) {
            mapControl.getHiddenPoiList().Add(mPopupDescription.poiId);
        }

        mapControl.getHiddenPoiList().Invoke();
        return objects;
    }

    @Override
    public void onDestroyNativeObject(NMapControl mapControl) {
        if (mPopupImageObject != null) {
            mPopupImageObject.destroy();
            mPopupImageObject = null;
        }

        if(mPopupDescription.poiId != 0) {
            // Mirrors onCreateNativeObjects, so the linked POI shows again once the popup's object
            // is gone.
            mapControl.getHiddenPoiList().Remove(mPopupDescription.poiId);
        }

        mapControl.getHiddenPoiList().Invoke();
    }

    /**
     * Určuji vlastní pozici šipky vůči počátku souřadnic bubliny.
     *
     * @param arrowOffsetX pozice šipky bubliny vůči počátku souřadnic bubliny.
     */
    public void setArrowOffsetX(float arrowOffsetX) {
        // Takes effect at the next createPopupImage, where the value is clamped. Passing NaN
        // brings back the automatic placement.
        mArrowOffsetX = arrowOffsetX;
    }

    /**
     * Nastavení listeneru pro zamítnutí module z mapy.
     *
     * @param listener listener pro zamítnutí bubliny.
     */
    public void setOnPopupDismissListener(OnPopupDismissListener listener)  {
        mOnPopupDismissListener = listener;
    }

    @Override
    public void setOrder(short order) {
        // Goes straight to the native object, so it needs onCreateNativeObjects to have run.
        mPopupImageObject.setOrder(order);
    }

    public void setPopupListener(PopupListener listener) {
        mPopupListener = listener;
    }

    public void setScale(float scale) {
        // Before the native object exists, the scale is ignored and not stored.
        if (mPopupImageObject != null)
            mPopupImageObject.setScale(scale);
    }
}
