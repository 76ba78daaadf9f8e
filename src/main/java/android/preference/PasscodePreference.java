/*
 * Dialog preference that turns a numeric passcode lock on or off, where any non-empty persisted
 * string counts as the lock being on. When the lock is off, a positive close opens a second
 * confirmation dialog whose Confirm button compares both fields and persists the code only if they
 * match. When the lock is on, entering the stored code persists an empty string, which turns the
 * lock off. Each outcome is reported with a short toast.
 */
package android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PasscodePreference extends DialogPreference {

	protected EditText editText;
	protected EditText confirmEdit;
	protected String passcode;
	protected boolean useDynamicTitle = false;
	
	int editTextId = 159834;
	int containerId = 159835;
	
	public PasscodePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(true);
	}
	
	public PasscodePreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
	
	public PasscodePreference(Context context) {
		this(context, null);
	}	

	@Override
	protected View onCreateDialogView() {
		editText = new EditText(getContext(), null);
		// The digit key listener limits the field to numeric input.
		editText.setKeyListener(new DigitsKeyListener());
		editText.setId(this.editTextId);
		editText.setEnabled(true);
		
		LinearLayout container = new LinearLayout(getContext());
		container.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		return container;
	}
	
	
	@Override
	public CharSequence getTitle() {
		// The first call returns the fixed heading and sets useDynamicTitle, so every later call
		// shows "Turn Off Passcode" or "Set Passcode" according to the current lock state.
		if(useDynamicTitle) {
			if(passcodeIsLocked()) {
				return "Turn Off Passcode";	
			} else {
				return "Set Passcode";
			}
		} else {
			useDynamicTitle = true;
			return "Passcode Lock";
		}
	}	

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Defaulting to "" makes a missing value behave the same as a cleared lock.
		String oldPasscode = this.getPersistedString("");
		String newPasscode = editText.getText().toString();

		if (positiveResult) {
			// Empty input is rejected before the lock state is checked, so neither removal nor
			// confirmation happens.
			if (newPasscode.length() == 0) {
				Toast.makeText(getContext(), "No Passcode Entered", Toast.LENGTH_SHORT).show();
			} else if(this.passcodeIsLocked()) {
				if (newPasscode.equals(oldPasscode)) {
					this.persistString("");
					Toast.makeText(getContext(), "Lock Removed", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), "Invalid Passcode", Toast.LENGTH_SHORT).show();
				}
			} else {
				showConfirmationAlert();
			}			
		}
	}
	
	
	public String getDisplayString() {
		if(passcodeIsLocked()) {
			return "lock is currently on";
		} else {
			return "lock is currently off";			
		}
	}
	
	
	protected boolean passcodeIsLocked() {
		String currentPasscode = this.getPersistedString("");
	
		if (currentPasscode != null && currentPasscode.length() != 0) {								
			return true;
		} else {
			return false;
		}		
	}
	
	
	public void persistPasscode(String passcode) {
		this.persistString(passcode);		
	}
	

	protected void showConfirmationAlert() {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setTitle("Confirm Passcode");
		
		confirmEdit = new EditText(getContext(), null);
		confirmEdit.setKeyListener(new DigitsKeyListener());
		confirmEdit.setId(this.editTextId);
		
		LinearLayout container = new LinearLayout(getContext());
		container.addView(confirmEdit, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		alertDialog.setView(container);
		
		alertDialog.setButton("Confirm", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {			
				// editText still holds the first entry because the confirmation dialog opens from
				// onDialogClosed after that entry was made; since the first entry is non-empty, an
				// empty confirmation never matches.
				String passcodeOne = editText.getText().toString();
				String passcodeTwo = confirmEdit.getText().toString();
				
				if(passcodeOne.equals(passcodeTwo)) {
					persistPasscode(passcodeTwo);
					Toast.makeText(getContext(), "Passcode Lock Enabled", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), "Passcodes Do Not Match", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//nothing to do
			}
		});
		alertDialog.show();
	}
}
