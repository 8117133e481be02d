/*
 * Creates each kind of sprite, sets it up from the given arguments and attaches three behavior
 * objects through setBehavior. Stroke, image and beautify sprites get resize and rotate behaviors
 * that take the resource monitor and history passed to setDependencies, so that call must come
 * first or they receive null. Shape and text sprites use a rotated-bounds hit tester and a select
 * behavior instead. Group creation also takes the members out of the stage's sprite list.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

import com.bst.HwBeautify.BeautifyManager;

import java.util.List;

class DefaultSpriteFactory implements SpriteFactory {
    private Context context;
    private SystemResourceMonitor monitor;
    private SpriteCacheBuilder history;
    private Setting settings;

    public DefaultSpriteFactory(Context context) {
        this.context = context;
    }

    /**
     * Fields are passed on as given; nothing here checks them for null.
     */
    public void setDependencies(SystemResourceMonitor monitor, SpriteCacheBuilder history, Setting settings) {
        this.monitor = monitor;
        this.history = history;
        this.settings = settings;
    }

    @Override
    public StrokeSprite createStrokeSprite(StrokeSprite.Type type, StrokeSprite.ThicknessParameter thickness, StrokeSprite.InputMethod method, float width, int color) {
        StrokeSprite sprite = new StrokeSprite();
        sprite.initialize();
        sprite.setStrokeInfo(type, thickness, method, width, color);
        // Stroke sprites are the only ones given the settings object.
        sprite.setSetting(this.settings);
        sprite.setBehavior(new ResizeBehavior(sprite, this.monitor), new SpriteTransformer(sprite), new RotateBehavior(sprite, this.monitor, this.history));
        return sprite;
    }

    @Override
    public BitmapSprite createShapeSprite(float left, float top, int width, int height, int style) {
        BitmapSprite sprite = new BitmapSprite();
        sprite.setGeometry(left, top, width, height, style);
        sprite.setBehavior(new RotatedBoundsHitTester(sprite), new SpriteTransformer(sprite), new SelectBehavior());
        return sprite;
    }

    @Override
    public TextSprite createTextSprite(float x, float y, int width, int height, Layout.Alignment alignment, Editable text, String typeface) {
        TextSprite sprite = new TextSprite(this.context);
        sprite.layoutAt(text, x, y, width, height, alignment);
        sprite.setBehavior(new RotatedBoundsHitTester(sprite), new SpriteTransformer(sprite), new SelectBehavior());
        return sprite;
    }

    @Override
    public FillColorTool createImageSprite(AbstractModeContext modeContext, int x, int y, int color, RectF bounds, String path) {
        FillColorTool sprite = new FillColorTool();
        sprite.setup(modeContext, x, y, color, bounds, path);
        sprite.setBehavior(new ResizeBehavior(sprite, this.monitor), new SpriteTransformer(sprite), new RotateBehavior(sprite, this.monitor, this.history));
        return sprite;
    }

    @Override
    public GroupSprite createGroupSprite(List<AbstractSprite> sprites, AbstractStage stage) {
        GroupSprite groupSprite = new GroupSprite(sprites);

        // Records each member's index in the stage list before any removal, because removing
        // shifts later indices; members at 3 and 7 are stored as 3 and 7 for group slots 0 and 1.
        // A sprite not on the stage gets -1 from indexOf.
        for(int i = 0; i < sprites.size(); ++i) {
            AbstractSprite sprite = sprites.get(i);
            groupSprite.setOriginalIndex(i, stage.spriteList.indexOf(sprite));
        }

        // Members are removed from the stage here, but the group itself is not added to it.
        for (AbstractSprite sprite : sprites) {
            stage.spriteList.remove(sprite);
        }

        groupSprite.setBehavior(new GroupMoveBehavior(groupSprite), new GroupTransformBehavior(groupSprite), new GroupedSpriteSelecting(groupSprite));
        return groupSprite;
    }

    @Override
    public BeautifySprite createBeautifySprite(AbstractModeContext context, int width, int color, int alpha, int lineFillStyle, BeautifyManager beautifyManager, int beautifyId, int[] styleParams, int slant) {
        BeautifySprite sprite = new BeautifySprite(beautifyManager);
        sprite.setup(context, width, color, alpha, lineFillStyle, beautifyId, styleParams, slant);
        sprite.prepare();
        sprite.setBehavior(new ResizeBehavior(sprite, this.monitor), new SpriteTransformer(sprite), new RotateBehavior(sprite, this.monitor, this.history));
        return sprite;
    }
}
