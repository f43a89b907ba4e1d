package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the cards library's card header: its layout and title; m binds the inflated layout. */
public class d_2 {
    protected final Context context;
    public final int layoutRes;
    public String f_4;

    public d_2(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void h(String title) {
        f_4 = title;
    }

    /** Binds the header's view. */
    public void m(ViewGroup parent, View view) {
    }
}
