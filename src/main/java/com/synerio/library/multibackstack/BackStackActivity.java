package com.synerio.library.multibackstack;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.synerio.library.activities.BaseActivity;

import java.util.ArrayList;

/**
 * Activity with one back stack of fragments per host (a tab, say). Every fragment that leaves the
 * screen is kept as an entry (its host, class, arguments and saved state) in one list in push
 * order, so each host's stack and the newest entry across hosts both come from that list, and the
 * list survives recreation in the saved instance state.
 */
public class BackStackActivity extends BaseActivity {

    private static final String STATE_BACK_STACK = "back_stack_entries";

    /**
     * Oldest entry first. Entries are Bundles so the whole list can be written to the saved state
     * as parcelables.
     */
    private ArrayList<Bundle> mEntries = new ArrayList<>();

    protected void pushFragmentToBackStack(int hostId, @NonNull Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        Bundle entry = new Bundle();
        entry.putInt("host", hostId);
        entry.putString("class", fragment.getClass().getName());
        entry.putBundle("args", fragment.getArguments());
        // A fragment whose transaction has not run yet has no state to save.
        entry.putParcelable("state", fragment.isAdded() ? fm.saveFragmentInstanceState(fragment) : null);
        mEntries.add(entry);
    }

    /**
     * Takes the newest entry of that host off its stack; null when the stack is empty.
     */
    @Nullable
    protected Fragment popFragmentFromBackStack(int hostId) {
        // Walks from the end so the first match is the host's newest entry; entries of other hosts
        // keep their places.
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            if (mEntries.get(i).getInt("host") == hostId) {
                return toFragment(mEntries.remove(i));
            }
        }
        return null;
    }

    /**
     * Takes the newest entry of any host; null when every stack is empty.
     */
    @Nullable
    protected Pair<Integer, Fragment> popFragmentFromBackStack() {
        if (mEntries.isEmpty()) return null;
        // The last entry is the newest push, whatever its host.
        Bundle entry = mEntries.remove(mEntries.size() - 1);
        return Pair.create(entry.getInt("host"), toFragment(entry));
    }

    /**
     * Leaves only the oldest entry of that host, its root, on its stack.
     */
    protected void resetBackStackToRoot(int hostId) {
        // The first match in push order is the root. A host with no entries is left untouched.
        boolean root = true;
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).getInt("host") != hostId) continue;
            if (root) {
                root = false;
            } else {
                // The i-- keeps the index on the entry that moved into the freed slot, so none is
                // skipped. With [A1, B1, A2, A3] and host A, A2 and A3 go and [A1, B1] stays.
                mEntries.remove(i--);
            }
        }
    }

    private Fragment toFragment(Bundle entry) {
        // Goes through the manager's FragmentFactory, so a custom factory set on it also builds
        // restored fragments.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), entry.getString("class"));
        fragment.setArguments(entry.getBundle("args"));
        // The state is null for a fragment pushed before it was added, and that fragment starts
        // without saved state.
        fragment.setInitialSavedState((Fragment.SavedState) entry.getParcelable("state"));
        return fragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is saved, so every host's stack outlives recreation.
        outState.putParcelableArrayList(STATE_BACK_STACK, mEntries);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<Bundle> entries = savedInstanceState.getParcelableArrayList(STATE_BACK_STACK);
        // Without saved entries, the list already held is kept.
        if (entries != null) mEntries = entries;
    }
}
