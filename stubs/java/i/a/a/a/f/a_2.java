package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the cards library's card with a list (not served): L builds the header (N) and the
 * rows (O); E is a row's layout and V binds it.
 */
public abstract class a_2 extends i.a.a.a.e.a_2 {
    /** A row. */
    public interface d_2 {
    }

    /** A row's click listener. */
    public interface e {
        void a(LinearListView parent, View view, int position, d_2 object);
    }

    /** A row that can have a click listener. */
    public static class b_2 implements d_2 {
        protected final i.a.a.a.e.a_2 parentCard;
        private e listener;

        public b_2(i.a.a.a.e.a_2 parentCard) {
            this.parentCard = parentCard;
        }

        public void b(e listener) {
            this.listener = listener;
        }

        public e getOnItemClickListener() {
            return listener;
        }
    }

    protected List<d_2> rows = new ArrayList<>();

    public a_2(Context context) {
        super(context);
    }

    /** Builds the card: header, rows, then the children's setup. */
    public void L() {
        header = N();
        rows = O();
        M();
    }

    public List<d_2> getRows() {
        return rows;
    }

    public abstract i.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    public abstract void M();

    public abstract int E();

    public abstract View V(int position, d_2 object, View view, ViewGroup parent);
}
