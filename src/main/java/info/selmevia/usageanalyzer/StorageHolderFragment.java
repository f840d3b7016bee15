/*
 * Places one of two child fragments into R.id.fragment_container, chosen by
 * AppSettings.storageModeIndexDefault: StorageFragment when it equals MODE_APPS, MediaFragment
 * otherwise. The swap goes through the activity's fragment manager with the tags "storage" and
 * "media". The last menu visibility is kept and forwarded to the children, so whichever child is
 * shown matches the holder.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class StorageHolderFragment extends Fragment {
    /**
     * Public static resource ids for an icon and a title, readable without an instance.
     */
    public static int iconRes = R.drawable.ic_storage;
    public static int titleRes = R.string.storage;
    private Context context;
    private View rootView;
    public StorageFragment storageFragment;
    public MediaFragment mediaFragment;
    /**
     * The last value passed to setMenuVisibility, applied again to the child shown by showFragment
     * or refreshFragment.
     */
    private boolean menuVisible = false;

    public StorageHolderFragment() {
    }

    /**
     * Creates each child once and reuses it afterwards, then shows the one that matches the
     * current mode.
     */
    private void showFragment() {
        getActivity().getSupportFragmentManager();

        if (storageFragment == null) {
            storageFragment = StorageFragment.newInstance();
        }

        if (mediaFragment == null) {
            mediaFragment = MediaFragment.newInstance();
        }

        if (AppSettings.storageModeIndexDefault == StorageFragment.MODE_APPS) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, storageFragment, "storage").commit();
            if (storageFragment != null) {
                storageFragment.setMenuVisibility(menuVisible);
            }
        } else {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, mediaFragment, "media").commit();
            if (mediaFragment != null) {
                mediaFragment.setMenuVisibility(menuVisible);
            }
        }
    }

    private void initViews() {
    }

    /**
     * Attaches an empty argument bundle.
     */
    public static StorageHolderFragment newInstance() {
        StorageHolderFragment fragment = new StorageHolderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initState() {
    }

    /**
     * Does nothing until onCreateView has set context. Unlike showFragment it creates no child; it
     * swaps in the current mode's child and then asks it to reload, calling onReady on
     * StorageFragment or refresh on MediaFragment. Any exception is printed and swallowed, so the
     * caller never sees a failure.
     */
    public void refreshFragment() {
        try {

            if (context != null) {

                if (AppSettings.storageModeIndexDefault == StorageFragment.MODE_APPS) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, storageFragment, "storage").commit();
                    if (storageFragment != null) {
                        storageFragment.setMenuVisibility(menuVisible);
                        storageFragment.onReady();
                    }
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, mediaFragment, "media").commit();
                    if (mediaFragment != null) {
                        mediaFragment.setMenuVisibility(menuVisible);
                        mediaFragment.refresh();
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // refreshFragment checks this field before it swaps a child, so it stays inert before this
        // point.
        context = getActivity();
        initViews();
        rootView = inflater.inflate(R.layout.fragment_storage_holder, container, false);
        // Runs after inflation, so a child is committed each time the holder's view is created.
        showFragment();
        return rootView;
    }

    /**
     * Stores the flag and passes it to both children, including the one not on screen.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        if (storageFragment != null) {
            storageFragment.setMenuVisibility(menuVisible);
        }
        if (mediaFragment != null) {
            mediaFragment.setMenuVisibility(this.menuVisible);
        }
    }
}
