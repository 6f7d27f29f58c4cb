/*
 * A Runnable whose run does nothing. The folder scene passes one as the action of the home button
 * it adds to the bottom bar.
 */
package cn.lanbetec.opengl;

final class NoOpRunnable
    implements Runnable
{

    NoOpRunnable(SpecialFolderScene specialfolderscene)
    {
        scene = specialfolderscene;
    }

    @Override
    public final void run()
    {
    }

    final SpecialFolderScene scene;
}
