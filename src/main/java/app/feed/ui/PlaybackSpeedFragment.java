/*
 * Shows a single-choice dialog of list layouts with the module's stored layout preselected. A
 * choice saves the layout under moduleId and tells the listener, then closes the dialog. Callers
 * set the public module, moduleId and listener fields after newInstance and before showing it, and
 * none of them survive a re-creation by the system. A separate dismiss listener, if set, is told
 * whenever the dialog closes, whether or not anything was picked.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * The layout picker of the article list: lists the layouts the list knows, keeps the one picked for
 * the module and hands it to the listener, which lays the list out again.
 */
public class PlaybackSpeedFragment extends DialogFragment
{
  /** The layouts FeedArticleListFragment.setupLayout knows, named in R.array.list_layout_entries. */
  public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE",
          "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3",
          "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

  /**
   * Receives the layout name after it has been saved.
   */
  public interface Listener
  {
    void onLayoutChanged(String layout);
  }

  public Long moduleId;
  public com.appyet.data.Module module;
  public Listener listener;
  /**
   * Optional, and called on every dismissal.
   */
  private DialogInterface.OnDismissListener dismissListener;

  public static PlaybackSpeedFragment newInstance()
  {
    return new PlaybackSpeedFragment();
  }

  public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
  {
    this.dismissListener = dismissListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // The index in LAYOUTS doubles as the checked entry, so list_layout_entries must keep the same
    // order. No module, or a stored layout not in the array, gives -1, and nothing is checked.
    int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
    return new MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.list_layout_title)
            .setSingleChoiceItems(R.array.list_layout_entries, checked, (dialog, which) -> choose(LAYOUTS[which]))
            .create();
  }

  private void choose(String layout)
  {
    // Only a module keeps a layout: a list without one (downloads, a search from the All view) and a
    // picker re-created by the system (no module, no listener) change nothing.
    if (module != null) {
      ApplicationContext app = (ApplicationContext) requireContext().getApplicationContext();
      // The store is keyed by moduleId here. The module field only decides whether anything is
      // saved.
      app.dataStore.setModuleLayout(moduleId, layout);
      listener.onLayoutChanged(layout);
    }
    // Dismissed whether or not anything was saved, and that reaches onDismiss and the extra
    // listener.
    dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
    if (dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }
  }
}
