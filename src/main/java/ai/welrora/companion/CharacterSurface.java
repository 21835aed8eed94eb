/*
 * The view the character's clips are drawn into: a transparent TextureView that hands its Surface to
 * the player once it exists, tells when the first frame is drawn, and floats gently up and down
 * while animating.
 */
package ai.welrora.companion;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

final class CharacterSurface extends TextureView implements TextureView.SurfaceTextureListener {
    interface Listener {
        void surfaceReady(Surface surface);
        void firstFrame();
    }

    private final Listener listener;
    private Surface surface;
    private boolean framed;
    private ObjectAnimator motion;

    CharacterSurface(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setOpaque(false);
        setSurfaceTextureListener(this);
        setAnimating(true);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (surface != null) surface.release();
        surface = new Surface(texture); framed = false;
        listener.surfaceReady(surface);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null) { surface.release(); surface = null; }
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        if (!framed) { framed = true; listener.firstFrame(); }
    }

    /**
     * A slow bob of 3dp, running only while on; off puts the view back in place.
     */
    void setAnimating(boolean on) {
        if (on == (motion != null)) return;
        if (on) {
            motion = ObjectAnimator.ofFloat(this, "translationY", 0f, -3f * getResources().getDisplayMetrics().density);
            motion.setDuration(1800); motion.setRepeatCount(ValueAnimator.INFINITE); motion.setRepeatMode(ValueAnimator.REVERSE);
            motion.start();
        } else {
            motion.cancel(); motion = null; setTranslationY(0f);
        }
    }

    /**
     * Stops the motion and releases the surface; no callback reaches the listener afterwards.
     */
    void dispose() {
        setAnimating(false);
        setSurfaceTextureListener(null);
        if (surface != null) { surface.release(); surface = null; }
    }
}
