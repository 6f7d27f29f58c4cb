/*
 * The folder scene that SceneManager returns for type 1, and for type 2 when no grid scene exists.
 * Its constructor borrows the manager's shared top and bottom bars and adds a home button with a
 * do-nothing action. It then creates an image container with mode 1 and registers it, so
 * findActiveScene and updateScenesOfType can reach it. enter resets the scroll and lays out bars
 * and grid. release and onSurfaceChanged only relayout, and draw renders every registered renderer
 * of mode 1.
 */
package cn.lanbetec.opengl;

import android.util.FloatMath;
import android.util.Log;

import cn.gl.gallery.R;

import javax.microedition.khronos.opengles.GL11;

public final class SpecialFolderScene implements GlLayer
{
    private SceneManager manager;
    private ScrollLayer topBar;
    private BottomBar bottomBar;
    public ImageContainerElement folder;

    public SpecialFolderScene(SceneManager scenemanager)
    {
        manager = scenemanager;
        Log.d("SpecialFolderScene", "create SpecialFolderScene");
        if(topBar == null)
        {
            topBar = manager.topBar;
        }
        if(bottomBar == null)
        {
            bottomBar = manager.bottomBar;
        }
        // Each construction adds another button to the shared bar; getOrCreateScene caching the
        // scene keeps this to one per manager.
        bottomBar.addButton(R.drawable.icon_home_small, manager.context.getResources().getString(R.string.app_name), new NoOpRunnable(this));
        if(folder == null)
        {
            folder = new ImageContainerElement(1, manager);
        }
        // Registering the container lets SceneManager.findActiveScene return it for scene type 1
        // when it reports priority 3.
        manager.addScene(folder);
    }

    private void layoutButtons()
    {
        // The bottom bar sits 32 or 120 dp from the right edge. For example, at density 2 and
        // width 720, x is 656 in fullscreen and 480 otherwise, with y = ceil(78) = 78.
        float width = manager.glContext.viewWidth;
        float margin;
        if(manager.fullscreenActive)
        {
            margin = 32F * ContextHelper.density;
        } else
        {
            margin = 120F * ContextHelper.density;
        }
        float x = width - margin;
        bottomBar.setPosition(x, FloatMath.ceil(39F * ContextHelper.density));
        bottomBar.updateLayout();
        topBar.setSize(manager.glContext.viewWidth, manager.glContext.viewHeight);
        folder.setScrollOffset(manager.glContext.viewWidth, manager.glContext.viewHeight);
    }

    @Override
    public final void init() {
        ImageContainerElement.noop();
    }

    @Override
    public final void draw(GalleryView galleryview, GL11 gl11)
    {
        // Renders, in registration order, every registered renderer whose mode is 1, then
        // refreshes the bottom bar.
        manager.updateScenesOfType(1, galleryview, gl11);
        bottomBar.refresh();
    }

    @Override
    public final void enter()
    {
        Log.d("SpecialFolderScene", "ENTER special folder scene");
        // The offset is reset before the grid is laid out, so items start from the first position.
        manager.scroller.resetScrollPosition();
        layoutButtons();
        folder.layoutGrid();
        folder.animateItems();
    }

    @Override
    public final void onSurfaceChanged()
    {
        Log.d("SpecialFolderScene", "onSurfaceChanged special folder scene");
        // A running fling is stopped before relayout so it does not keep stepping against the old
        // layout.
        manager.scroller.abortFling();
        layoutButtons();
        folder.animateItems();
    }

    @Override
    public final void release()
    {
        layoutButtons();
        // SceneManager.onSurfaceChanged calls this just before onSurfaceChanged, so the buttons
        // are laid out twice on a surface change.
        bottomBar.setOffset(-4F * ContextHelper.density);
    }

    @Override
    public final void exit()
    {
        Log.e("SpecialFolderScene", "exit folder Scene");
    }
}
