/*
 * Builds finished drawing sprites from pen settings and short five-point sample strokes.
 * createSprite and createSpriteFromSetting pick the beautify path when the pen type equals
 * PEN_TYPE_BEAUTIFY and the stroke path otherwise. Each path gets a configured sprite from
 * createBaseSprite or createBeautifySprite, feeds it the points, then marks it finished. The
 * build*Points methods lay out sample points from a box size or from fixed coordinates, adjusted
 * by pen type and screen density. The density read once in the constructor and the OS release
 * string choose the per-point offsets, and loadPresetBitmap is a separate static helper for scaled
 * asset bitmaps.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.bst.HwBeautify.BeautifyDef;
import com.bst.HwBeautify.BeautifyManager;

class PenSpriteBuilder {
    /**
     * Supplies the drawing and rendering options that are copied onto every sprite this builder
     * creates.
     */
    private Setting setting;
    private SpriteFactory spriteFactory;
    private BeautifyManager beautifyManager;
    /**
     * Read once from the display metrics' densityDpi, then compared against 213 in
     * buildBeautifyPoints and createStrokeSpriteWithOffsets.
     */
    private int screenDensity;

    /** Android release version string */
    private String osRelease = Build.VERSION.RELEASE;

    PenSpriteBuilder(Context context, BeautifyManager beautifyManager) {
        this.spriteFactory = new DefaultSpriteFactory(context);
        this.setting = new Setting(context);
        this.beautifyManager = beautifyManager;
        this.screenDensity = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Returns null when either argument is null. The chosen builder shifts every point by fixed
     * offsets before adding it, unlike createSpriteFromSetting, which adds the points unchanged.
     * An empty array still yields a finished sprite with no points.
     */
    BaseObjectSprite createSprite(PenSettingInfo penSettingInfo, PointF[] pointFs) {
        if (penSettingInfo == null || pointFs == null) {
            return null;
        } else {
            // pen type 7 is drawn as a beautify sprite
            return penSettingInfo.getPenType() == PenSettingInfo.PEN_TYPE_BEAUTIFY ?
                    createBeautifySpriteWithOffsets(penSettingInfo, pointFs) :
                    createStrokeSpriteWithOffsets(penSettingInfo, pointFs);
        }
    }

    /**
     * Copies the preset into a fresh PenSettingInfo so that both sprite builders can work from it.
     * Only the preset is checked for null here.
     */
    BaseObjectSprite createSpriteFromSetting(PenPreset penPreset, PointF[] pointFs) {
        if (penPreset == null) {
            return null;
        } else {
            PenSettingInfo penSettingInfo = new PenSettingInfo();
            PenPreset.copyToInfo(penPreset, penSettingInfo);

            return penSettingInfo.getPenType() == PenSettingInfo.PEN_TYPE_BEAUTIFY ?
                    createBeautifySpriteFromPoints(penSettingInfo, pointFs) :
                    createStrokeSpriteFromPoints(penSettingInfo, pointFs);
        }
    }

    /**
     * Non-positive sizes return null. For a 100x60 box, baseY is 40 and stepX is 55, so the points
     * start at (47.5,40), (56.67,39), (55,38), (73.33,39) and (62.5,40), before the shifts below
     * are applied.
     */
    PointF[] buildPreviewPoints(int penType, int previewBoxWidth, int previewBoxHeight) {
        if (previewBoxWidth <= 0 || previewBoxHeight <= 0) {
            return null;
        } else {
            PointF[] previewPoints = new PointF[5];
            float baseY = previewBoxHeight / 2.0F + 10.0F;
            float stepX = previewBoxWidth / 2.0F + 5.0F;
            previewPoints[0] = new PointF(20.0F + stepX / 2.0F, baseY);
            previewPoints[1] = new PointF(20.0F + stepX * 2.0F / 3.0F, baseY - 1.0F);
            previewPoints[2] = new PointF(stepX, baseY - 2.0F);
            previewPoints[3] = new PointF(stepX * 4.0F / 3.0F, baseY - 1.0F);
            previewPoints[4] = new PointF(previewBoxWidth - stepX / 2.0F - 10.0F, baseY);
            // Every point is moved 12.5 left and 5 down. This turns the first point of the 100x60
            // example into (35,45).
            for (PointF point : previewPoints) {
                point.offset(-12.5f, 5.0F);
            }
            // For pen type 3, the points are spread apart horizontally (left points further left,
            // right points further right), and all of them are lifted by 3.
            if (penType == 3) {
                previewPoints[0].offset(-14.0F, -3.0F);
                previewPoints[1].offset(-7.0F, -3.0F);
                previewPoints[2].offset(0.0F, -3.0F);
                previewPoints[3].offset(3.0F, -3.0F);
                previewPoints[4].offset(7.0F, -3.0F);
            }

            return previewPoints;
        }
    }

    /**
     * Uses fixed coordinates that do not depend on a box. The beautify type and densities other
     * than 240 and 213 share the same five points, but only non-beautify types get the pen type 3
     * spread. Densities 240 and 213 use a tighter set, and its pen type 3 lift is halved to 1.5.
     */
    PointF[] buildPresetPoints(int penType, int densityDpi) {
        PointF[] presetPoints = new PointF[5];
        if (penType == PenSettingInfo.PEN_TYPE_BEAUTIFY) {
            presetPoints[0] = new PointF(36.0F, 48.0F);
            presetPoints[1] = new PointF(47.0F, 47.0F);
            presetPoints[2] = new PointF(52.0F, 46.0F);
            presetPoints[3] = new PointF(56.0F, 47.0F);
            presetPoints[4] = new PointF(60.0F, 48.0F);
        } else if (densityDpi != 240 && densityDpi != 213) {
            presetPoints[0] = new PointF(36.0F, 48.0F);
            presetPoints[1] = new PointF(47.0F, 47.0F);
            presetPoints[2] = new PointF(52.0F, 46.0F);
            presetPoints[3] = new PointF(56.0F, 47.0F);
            presetPoints[4] = new PointF(60.0F, 48.0F);
            // The last point moves 10 right here, whereas buildPreviewPoints moves it 7.
            if (penType == 3) {
                presetPoints[0].offset(-14.0F, -3.0F);
                presetPoints[1].offset(-7.0F, -3.0F);
                presetPoints[2].offset(0.0F, -3.0F);
                presetPoints[3].offset(3.0F, -3.0F);
                presetPoints[4].offset(10.0F, -3.0F);
            }
        } else {
            presetPoints[0] = new PointF(41.0F, 43.0F);
            presetPoints[1] = new PointF(43.0F, 42.0F);
            presetPoints[2] = new PointF(48.0F, 41.0F);
            presetPoints[3] = new PointF(52.0F, 42.0F);
            presetPoints[4] = new PointF(53.0F, 43.0F);
            if (penType == 3) {
                presetPoints[0].offset(-14.0F, -1.5F);
                presetPoints[1].offset(-7.0F, -1.5F);
                presetPoints[2].offset(0.0F, -1.5F);
                presetPoints[3].offset(3.0F, -1.5F);
                presetPoints[4].offset(10.0F, -1.5F);
            }
        }

        return presetPoints;
    }

    /**
     * The layout depends on the screenDensity field, not on any parameter. For a 100x60 box at a
     * density other than 213, baseX is 60 and baseY is 40, which gives (15,50), (40,20), (80,60),
     * (105,30) and (106,31). At density 213, the middle points use height/5 and height/4 instead,
     * giving y values of 28 and 55.
     */
    PointF[] buildBeautifyPoints(int beautifyPenType, int previewWidth, int previewHeight) {
        PointF[] beautifyPoints = new PointF[5];
        float baseY = previewHeight / 2.0F + 10.0F;
        float baseX = previewWidth / 2.0F + 10.0F;
        if (screenDensity == 213) {
            beautifyPoints[0] = new PointF(baseX - baseX * 3.0F / 4.0F, baseY + 10.0F);
            beautifyPoints[1] = new PointF(baseX - baseX / 3.0F, baseY - previewHeight / 5.0F);
            beautifyPoints[2] = new PointF(baseX + baseX / 3.0F, baseY + previewHeight / 4.0F);
            beautifyPoints[3] = new PointF(baseX + baseX * 3.0F / 4.0F, baseY - 10.0F);
            beautifyPoints[4] = new PointF(baseX + baseX * 3.0F / 4.0F + 1.0F, baseY - 9.0F);
        } else {
            beautifyPoints[0] = new PointF(baseX - baseX * 3.0F / 4.0F, baseY + 10.0F);
            beautifyPoints[1] = new PointF(baseX - baseX / 3.0F, baseY - previewHeight / 3.0F);
            beautifyPoints[2] = new PointF(baseX + baseX / 3.0F, baseY + previewHeight / 3.0F);
            beautifyPoints[3] = new PointF(baseX + baseX * 3.0F / 4.0F, baseY - 10.0F);
            beautifyPoints[4] = new PointF(baseX + baseX * 3.0F / 4.0F + 1.0F, baseY - 9.0F);
        }

        return beautifyPoints;
    }

    /**
     * Both branches use constant thickness and hand input. The colour is the low 8 bits of alpha
     * in the top byte over the low 24 bits of the colour, so alpha 128 with colour 0xFF0000 gives
     * 0x80FF0000. The eraser branch takes its width from getEraserWidth.
     */
    private StrokeSprite createBaseSprite(PenSettingInfo info) {
        StrokeSprite sprite;
        // pen type 4 is the eraser
        if (info.getPenType() != PenSettingInfo.PEN_TYPE_ERASER) {
            sprite = spriteFactory.createStrokeSprite(
                    PenSettingInfo.toStrokeType(info.getPenType()),
                    StrokeSprite.ThicknessParameter.lookup(StrokeSprite.ThicknessParameter.Constant.name()),
                    StrokeSprite.InputMethod.lookup(StrokeSprite.InputMethod.Hand.name()),
                    info.getPenWidth(),
                    (info.getPenAlpha() & 255) << 24 | info.getPenColor() & 0xFFFFFF);
        } else {
            sprite = spriteFactory.createStrokeSprite(
                    StrokeSprite.Type.Eraser,
                    StrokeSprite.ThicknessParameter.lookup(StrokeSprite.ThicknessParameter.Constant.name()),
                    StrokeSprite.InputMethod.lookup(StrokeSprite.InputMethod.Hand.name()),
                    info.getEraserWidth(),
                    info.getPenAlpha() << 24 | info.getPenColor() & 0xFFFFFF);
        }
        // The beautify builder repeats the same three steps, so both sprite kinds share the
        // options from setting.
        sprite.setVisible(true);
        sprite.setDrawingOption(this.setting.getDrawingOption());
        sprite.setRenderingOption(this.setting.getRenderingOption());
        return sprite;
    }

    /**
     * Copies the style params into an 8-slot array, so the params must have at most 8 entries or
     * the copy throws ArrayIndexOutOfBoundsException. The line-fill and slant indices must also
     * fall inside the BeautifyDef tables.
     */
    private BeautifySprite createBeautifySprite(PenSettingInfo info) {
        int styleIndex = info.getBeautifyId();
        int[] newStyle = new int[8];
        int[] beautifyStyle = info.getBeautifyStyleParams();

        int i;
        for (i = 0; i < beautifyStyle.length; ++i) {
            newStyle[i] = beautifyStyle[i];
        }

        // Reuses the loop counter i to hold the looked-up line-fill style value, which is passed
        // to the factory below.
        i = BeautifyDef.LINEFILLSTYLES[info.getBeautifyLineFillStyleIndex()];
        int slant = BeautifyDef.SLANTS[info.getBeautifySlantIndex()];
        // Slot 4 of the style array is always overwritten with the pen width, whatever the params
        // held.
        newStyle[4] = info.getPenWidth();
        // The colour is passed with only its low 24 bits, and alpha is passed separately, unlike
        // the packed colour used for stroke sprites.
        BeautifySprite beautifySprite = spriteFactory.createBeautifySprite(
                null,
                info.getPenWidth(),
                info.getPenColor() & 0xFFFFFF,
                info.getPenAlpha(),
                i,
                beautifyManager,
                styleIndex,
                newStyle,
                slant);
        beautifySprite.setVisible(true);
        beautifySprite.setDrawingOption(this.setting.getDrawingOption());
        beautifySprite.setRenderingOption(this.setting.getRenderingOption());
        return beautifySprite;
    }

    /**
     * Adds each point unchanged, with pressure 255 and timestamp 1. The path is rebuilt only when
     * addPoint returns true. finishPath always runs here, even for Brush and Zenbrush.
     */
    private StrokeSprite createStrokeSpriteFromPoints(PenSettingInfo info, PointF[] sourcePoints) {
        int i;
        StrokeSprite sprite = createBaseSprite(info);
        for (i = 0; i < sourcePoints.length; ++i) {
            PointF curr = sourcePoints[i];
            if (sprite.addPoint(curr.x, curr.y, 255.0F, 1L, true)) {
                sprite.updatePath(true);
            }
        }

        sprite.finishPath();
        sprite.setFinished(true);
        return sprite;
    }

    private BeautifySprite createBeautifySpriteFromPoints(PenSettingInfo info, PointF[] pointFs) {
        int i;
        BeautifySprite beautifySprite = createBeautifySprite(info);
        for (i = 0; i < pointFs.length; ++i) {
            PointF point = pointFs[i];
            if (beautifySprite.addPoint(point.x, point.y, 255.0F, 1L)) {
                beautifySprite.updatePath();
            }
        }

        beautifySprite.finishPath();
        beautifySprite.setFinished(true);
        return beautifySprite;
    }

    /**
     * For pen type 3, indices other than 3 and 4 move up 13 and left 25 when the release starts
     * with "4.1", and left 20 otherwise. Indices 3 and 4 move left 34, and also up 10 unless the
     * density is 213. Other types move up 13, plus left 5 on "4.1" releases, so (50,45) becomes
     * (50,32) on a different release.
     */
    private StrokeSprite createStrokeSpriteWithOffsets(PenSettingInfo info, PointF[] pointFs) {
        StrokeSprite sprite = createBaseSprite(info);
        int i;
        if (info.getPenType() == 3) {
            for (i = 0; i < pointFs.length; ++i) {
                PointF point = pointFs[i];
                if (i != 3 && i != 4) {
                    if (this.osRelease.startsWith("4.1")) {
                        if (sprite.addPoint(point.x - 25.0F, point.y - 13.0F, 255.0F, 1L, true)) {
                            sprite.updatePath(true);
                        }
                    } else if (sprite.addPoint(point.x - 20.0F, point.y - 13.0F, 255.0F, 1L, true)) {
                        sprite.updatePath(true);
                    }
                } else if (this.screenDensity == 213) {
                    if (sprite.addPoint(point.x - 34.0F, point.y, 255.0F, 1L, true)) {
                        sprite.updatePath(true);
                    }
                } else if (sprite.addPoint(point.x - 34.0F, point.y - 10.0F, 255.0F, 1L, true)) {
                    sprite.updatePath(true);
                }
            }
        } else {
            for (i = 0; i < pointFs.length; ++i) {
                PointF point = pointFs[i];
                if (this.osRelease.startsWith("4.1")) {
                    if (sprite.addPoint(point.x - 5.0F, point.y - 13.0F, 255.0F, 1L, true)) {
                        sprite.updatePath(true);
                    }
                } else if (sprite.addPoint(point.x, point.y - 13.0F, 255.0F, 1L, true)) {
                    sprite.updatePath(true);
                }
            }
        }

        // Brush and Zenbrush sprites are marked finished without finishPath being called.
        if (sprite.getType() != StrokeSprite.Type.Brush && sprite.getType() != StrokeSprite.Type.Zenbrush) {
            sprite.finishPath();
        }
        sprite.setFinished(true);
        return sprite;
    }

    /**
     * Every point moves 5 left and 13 up, whatever the release or density.
     */
    private BeautifySprite createBeautifySpriteWithOffsets(PenSettingInfo info, PointF[] sourcePoints) {
        BeautifySprite sprite = createBeautifySprite(info);
        for (int i = 0; i < sourcePoints.length; ++i) {
            PointF curr = sourcePoints[i];
            if (sprite.addPoint(
                    curr.x - 5.0f,
                    curr.y - 13.0f,
                    255.0F,
                    1L)) {
                sprite.updatePath();
            }
        }
        sprite.finishPath();
        sprite.setFinished(true);
        return sprite;
    }

    /**
     * A null or empty code returns null without touching assets. Otherwise, the bitmap is loaded
     * through a TextBoxDrawableLoader rooted at the given directory and scaled with filtering to
     * width by height. The method returns null if loading yields null.
     */
    static Bitmap loadPresetBitmap(Context context, String assetRootDirPath, String presetCode, int width, int height) {
        if (presetCode != null && !presetCode.isEmpty()) {
            DebugLog.debug("presetTest", "%s %s", assetRootDirPath, presetCode);
            TextBoxDrawableLoader loader = new TextBoxDrawableLoader(context, assetRootDirPath);
            Bitmap presetBitmap = loader.loadBitmap(presetCode);
            return presetBitmap != null ? Bitmap.createScaledBitmap(presetBitmap, width, height, true) : null;
        } else {
            return null;
        }
    }
}
