/*
 * Asks for a new name for one favorite and passes it to the adapter's renameItem with the list
 * position the dialog was opened for. The Rename button is hidden while the field is empty: a text
 * watcher shows or hides it only when the field turns non-empty or empty, with hasText recording
 * which, and onStart sets both from the field each time the dialog starts. The stop name, position
 * and weakly held adapter are plain fields set by newInstance.
 */
package favorites;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.brimenex.mctstracker.R;

import java.lang.ref.WeakReference;

import app.analytics.FavoritesEvent;

public class RenameFavoriteDialog extends DialogFragment
{
    private WeakReference<FavoritesAdapter> renameListener;
    /**
     * Whether the Rename button is shown now; lets the watcher act only when the field's emptiness
     * changes.
     */
    private boolean hasText = false;
    private String stopName;
    private int position;
    private EditText nameField;
    private final FavoritesEvent dialogTracker = new FavoritesEvent();
    private View dialogView;

    public static RenameFavoriteDialog newInstance(String stopName, int position, FavoritesAdapter listener)
    {
        RenameFavoriteDialog fragment = new RenameFavoriteDialog();
        fragment.stopName = stopName;
        fragment.position = position;
        fragment.renameListener = new WeakReference<>(listener);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        dialogView = View.inflate(getActivity(), R.layout.dialogue_rename_favorite, null);
        builder.setView(dialogView);
        builder.setMessage("Rename Stop");

        EditText editText = (EditText)dialogView.findViewById(R.id.name);
        // The field starts empty with the current name only as a hint, so an untouched field
        // leaves Rename hidden.
        editText.setText("");
        editText.setHint(stopName);
        editText.requestFocus();
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // The rename button is only shown while a name has been typed
                AlertDialog dialog = (AlertDialog)getDialog();
                // E.g. typing "a" into an empty field shows the button once, further letters
                // change nothing, and deleting back to empty hides it once.
                if(s.toString().length() == 0)
                {
                    if(!hasText)
                    {
                        return;
                    }
                    else
                    {
                        hasText = false;
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setVisibility(View.GONE);

                        return;
                    }
                }

                if(hasText)
                {
                    return;
                }

                hasText = true;
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setVisibility(View.VISIBLE);
            }
        });

        this.nameField = editText;
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialogTracker.start();
                // Nothing happens if the adapter has already been collected.
                if(renameListener == null)
                    return;
                FavoritesAdapter listener = renameListener.get();
                if(listener == null)
                    return;
                // renameItem uses the position as an index into the displayed list.
                listener.renameItem(nameField.getText().toString(), position);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialogTracker.start();
            }
        });

        // An AlertDialog's buttons exist only once it is shown, so their first visibility is set
        // in onStart rather than here.
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AlertDialog dialog = (AlertDialog)getDialog();
        // Either lookup can give null, and then the button is left as it is.
        if(dialog == null)
            return;

        View view = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(view == null)
            return;

        // Set from the field together with the button, so the watcher's state matches what is on
        // screen each time the dialog starts, also with a name typed before the app was left.
        hasText = nameField.getText().length() > 0;

        view.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }
}
