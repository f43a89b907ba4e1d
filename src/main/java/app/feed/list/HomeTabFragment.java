package app.feed.list;

import androidx.fragment.app.Fragment;

/** The home screen's tab host. A list nested in it leaves the app bar and the title to it. */
public class HomeTabFragment extends Fragment {
}
