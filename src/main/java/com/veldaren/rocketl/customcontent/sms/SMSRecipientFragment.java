/*
 * Recipient entry screen for an SMS. An autocomplete field is filled with phone contacts once
 * READ_CONTACTS is granted, and a button switches the field between the dial pad and the text
 * keyboard. onAttach takes the host as listener if it implements OnSMSRecipientListener, and every
 * add or remove in the field reports the full selection to it. onViewCreated loads contacts when
 * the permission is already held, or requests it. A grant result for request 202 then starts the
 * same load.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.email.composer.contacts.ContactsAutoCompleteTextView;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class SMSRecipientFragment extends Fragment {

	ContactsAutoCompleteTextView autoCompleteTextView;
	ImageButton dialpadButton;
	PhoneContactsController phoneContactsController;
	OnSMSRecipientListener onSMSRecipientListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the listener still works, but recipient changes are not
		// reported.
		if (context instanceof OnSMSRecipientListener) {
			onSMSRecipientListener = (OnSMSRecipientListener)context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		View v = LayoutInflater.from(container.getContext()).inflate(R.layout.sms_recipient_fragment, container, false);
		autoCompleteTextView = (ContactsAutoCompleteTextView) v.findViewById(com.veldaren.rocketl.R.id.contactsAutoCompleteTextView);
		autoCompleteTextView.setOnRecipientsChangeListener(new ContactsAutoCompleteTextView.OnRecipientsChangeListener() {
			@Override
			public void onRecipientAdded(Recipient recipient) {
				if (onSMSRecipientListener != null) {
					// Passes the whole current selection, not just the added item.
					onSMSRecipientListener.onRecipientsChanged(getRecipients());
				}
			}

			@Override
			public void onRecipientRemoved(Recipient recipient) {
				if (onSMSRecipientListener != null) {
					onSMSRecipientListener.onRecipientsChanged(getRecipients());
				}
			}


		});
		dialpadButton = (ImageButton) v.findViewById(com.veldaren.rocketl.R.id.imageButton);
		dialpadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleKeyboardMode();
			}
		});
		return v;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_CONTACTS)) {
			initializeContacts();
		} else {
			requestContactPerm();
		}
	}

	// switches between the phone dialpad and the text keyboard
	private void toggleKeyboardMode() {
		// Any input type other than phone switches to phone, and phone switches to text. A field
		// starting as text becomes a dial pad on the first press and text again on the second.
		int inputType = autoCompleteTextView.getInputType();
		if (inputType != InputType.TYPE_CLASS_PHONE) {
			autoCompleteTextView.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			autoCompleteTextView.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	public List<Recipient> getRecipients() {
		// Reads straight from the view, so it is only usable after onCreateView has run.
		return autoCompleteTextView.getSelected();
	}

	private void initializeContacts() {
		// Creates a fresh controller on each call, so a load after the permission grant does not
		// reuse an earlier one.
		phoneContactsController = new PhoneContactsController(getContext());
		final Context context = getContext();
		phoneContactsController.getContacts(new PhoneContactsController.Callback() {
			@Override
			public void onSuccess(List<Recipient> recipients) {
				autoCompleteTextView.initialize(context, recipients);
			}

			@Override
			public void onError(Throwable t) {
				Timber.d(t.getMessage());
				// On failure the field is still initialized, with no suggestions, so typing keeps
				// working.
				autoCompleteTextView.initialize(context, new ArrayList<Recipient>());
			}
		});
	}

	private void requestContactPerm() {
		// Request code 202 must match the check in onRequestPermissionsResult.
		EasyPermissions.requestPermissions(this,
				"We need access to your contacts to suggest people from your address book",
				202,
				Manifest.permission.READ_CONTACTS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because only READ_CONTACTS is requested. A denial
		// leaves the field uninitialized.
		if (requestCode == 202 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initializeContacts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public interface OnSMSRecipientListener {
		void onRecipientsChanged(List<Recipient> recipients);
	}
}
