/*
 * Base for the tab fragments; it overrides onViewCreated with an empty body for subclasses to
 * replace.
 */
package app.tabs;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
    }

}
