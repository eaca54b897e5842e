/*
 * Runnable that shows a UafOperationFragment in the given Activity, inside a container whose id is
 * the resource named TA_WRAPPER. When the Activity layout lacks that container, it creates one and
 * adds it as extra content. The context must be an Activity, and because the work touches views it
 * must run on the UI thread.
 */
package cn.com.dalrevex.fido.util;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import cn.com.dalrevex.fido.UafOperationFragment;

final class FragmentInjector implements Runnable
{
    private UafOperationFragment fragment;
    private Context context;

    FragmentInjector(Context context, UafOperationFragment fragment)
    {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        int id = context.getResources().getIdentifier("TA_WRAPPER", "id", context.getPackageName());
        FrameLayout frameLayout = (FrameLayout) ((Activity) context).findViewById(id);
        if (frameLayout == null)
        {
            frameLayout = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);

            // The new container takes the looked-up id, so later runs find it instead of adding
            // another.
            frameLayout.setId(id);
            ((Activity) context).addContentView(frameLayout, params);
        }

        ((Activity) context)
                .getFragmentManager().beginTransaction().disallowAddToBackStack().commitAllowingStateLoss();
        ((Activity) context)
                .getFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();

    }

}
