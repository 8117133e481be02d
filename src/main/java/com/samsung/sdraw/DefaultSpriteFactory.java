package com.samsung.sdraw;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

import com.bst.HwBeautify.BeautifyManager;

import java.util.List;

/**
 * Builds each sprite type and attaches its hit-test, transform and selection behaviours;
 * setDependencies must run before stroke, image or beautify sprites are created, or their
 * behaviours get null collaborators.
 */
class DefaultSpriteFactory implements SpriteFactory {
    private Context context;
    private SystemResourceMonitor monitor;
    private SpriteCacheBuilder history;
    private Setting settings;

    public DefaultSpriteFactory(Context context) {
        this.context = context;
    }

    public void setDependencies(SystemResourceMonitor monitor, SpriteCacheBuilder history, Setting settings) {
        this.monitor = monitor;
        this.history = history;
        this.settings = settings;
    }

    @Override
    public StrokeSprite createStrokeSprite(StrokeSprite.Type type, StrokeSprite.ThicknessParameter params, StrokeSprite.InputMethod method, float flatness, int color) {
        StrokeSprite sprite = new StrokeSprite();
        sprite.initialize();
        sprite.setStrokeInfo(type, params, method, flatness, color);
        sprite.setSetting(this.settings);
        sprite.setBehavior(new ResizeBehavior(sprite, this.monitor), new SpriteTransformer(sprite), new RotateBehavior(sprite, this.monitor, this.history));
        return sprite;
    }

    @Override
    public BitmapSprite createShapeSprite(float left, float top, int width, int height, int color) {
        BitmapSprite sprite = new BitmapSprite();
        sprite.setGeometry(left, top, width, height, color);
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
    public FillColorTool createImageSprite(AbstractModeContext modeContext, int srcWidth, int srcHeight, int targetWidth, RectF resizeRect, String rotation) {
        FillColorTool sprite = new FillColorTool();
        sprite.setup(modeContext, srcWidth, srcHeight, targetWidth, resizeRect, rotation);
        sprite.setBehavior(new ResizeBehavior(sprite, this.monitor), new SpriteTransformer(sprite), new RotateBehavior(sprite, this.monitor, this.history));
        return sprite;
    }

    @Override
    public GroupSprite createGroupSprite(List<AbstractSprite> sprites, AbstractStage stage) {
        GroupSprite groupSprite = new GroupSprite(sprites);

        // Records each member's stage position before any are removed, so the indices refer to the
        // original order.
        for(int i = 0; i < sprites.size(); ++i) {
            AbstractSprite sprite = sprites.get(i);
            groupSprite.setOriginalIndex(i, stage.spriteList.indexOf(sprite));
        }

        // Members leave the stage list; the group holds them from now on.
        for (AbstractSprite sprite : sprites) {
            stage.spriteList.remove(sprite);
        }

        groupSprite.setBehavior(new GroupMoveBehavior(groupSprite), new GroupTransformBehavior(groupSprite), new GroupedSpriteSelecting(groupSprite));
        return groupSprite;
    }

    @Override
    public BeautifySprite createBeautifySprite(AbstractModeContext context, int judgeType, int mWidth, int mHeight, int mode, BeautifyManager beautifyManager, int id, int[] routingPath, int style) {
        BeautifySprite sprite = new BeautifySprite(beautifyManager);
        sprite.setup(context, judgeType, mWidth, mHeight, mode, id, routingPath, style);
        // Prepared after setup so it works from the configured size, mode and path.
        sprite.prepare();
        sprite.setBehavior(new ResizeBehavior(sprite, this.monitor), new SpriteTransformer(sprite), new RotateBehavior(sprite, this.monitor, this.history));
        return sprite;
    }
}
