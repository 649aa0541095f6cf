/*
 * Lets the user type a reply and sends it as SMS to recipients that the host activity supplies.
 * The host must implement OnSMSReplyFragmentActionListener: onSendClick gives the recipients when
 * send is tapped, and onSending receives local SMSMessage copies of the parts that were sent. Text
 * changes toggle the send button, and a click runs sendSms. If SEND_SMS or READ_PHONE_STATE is
 * missing, sendSms asks for both, and onRequestPermissionsResult replays the click once they are
 * granted. The views are bound in onViewCreated, so clicks and text events only arrive after that.
 */
package com.veldaren.rocketl.customcontent.sms.thread;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;
import com.veldaren.rocketl.customcontent.sms.SMSMessage;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SMSReplyFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback, TextWatcher, View.OnClickListener {


  /**
   * Held only between onAttach and onDetach, which is why each use checks it for null.
   */
  private OnSMSReplyFragmentActionListener mListener;

  EditText editText;
  ImageButton sendButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_smsreply, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    editText = view.findViewById(com.veldaren.rocketl.R.id.sms_reply_et);
    sendButton = view.findViewById(com.veldaren.rocketl.R.id.sms_reply_send_btn);

    editText.addTextChangedListener(this);
    sendButton.setOnClickListener(this);

    // Starts disabled because the field is empty; afterTextChanged enables it once text is typed.
    sendButton.setEnabled(false);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host without the listener fails here at attach time rather than later on a click.
    if (context instanceof SMSReplyFragment.OnSMSReplyFragmentActionListener) {
      mListener = (SMSReplyFragment.OnSMSReplyFragmentActionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnSMSReplyFragmentActionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }


  /**
   * Splits the text with divideMessage and sends every part to each recipient in turn, with one
   * sent-broadcast PendingIntent per part. Example: two recipients and a text split into 3 parts
   * give 3 intents per recipient and two multipart sends. Six SMSMessage objects are built, but
   * only the 3 from the first recipient reach onSending.
   */
  private void sendSms(String message, List<Recipient> recipients) {
    // Both permissions must be held. Otherwise nothing is sent, and the request uses code 113,
    // which onRequestPermissionsResult matches.
    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)) {
      //usage of standard sdk SmsManager
      final SmsManager smsManager = SmsManager.getDefault();
      final ArrayList<String> messageParts = smsManager.divideMessage(message);
      final List<SMSMessage> messages = new ArrayList<>();

      for (int i = 0; i < recipients.size(); i++) {
        final Recipient recipient = recipients.get(i);

        final ArrayList<PendingIntent> sentIntents = new ArrayList<>();

        //one sent intent and one local message per part
        for (int j = 0; j < messageParts.size(); j++) {
          final PendingIntent sentIntent = PendingIntent.getBroadcast(getActivity(),
              111,
              new Intent(SMSThreadActivity.Companion.getACTION_SMS_SENT()),
              0);

          sentIntents.add(sentIntent);

          final SMSMessage sentSMS = new SMSMessage();
          sentSMS.setAddress(recipient.getValue());
          sentSMS.setSentState(false);
          sentSMS.setMsg(messageParts.get(j));
          sentSMS.setFolderName("sent");
          sentSMS.setTime(System.currentTimeMillis());
          sentSMS.setSentState(false);

          // Keeping only the first recipient's copies means onSending receives each part once,
          // however many recipients there are.
          if (i == 0) {
            messages.add(sentSMS);
          }
        }

        final String phoneNumber = recipient.getValue();
        // An empty number or an empty part list ends the whole method at once. Recipients handled
        // earlier stay sent, but onSending is not called and the text is kept.
        if (!TextUtils.isEmpty(phoneNumber) && !messageParts.isEmpty() && !sentIntents.isEmpty()) {
          smsManager.sendMultipartTextMessage(phoneNumber,
              null,
              messageParts,
              sentIntents,
              null);
        } else {
          return;
        }
      }
      // The field is cleared only after sending, and only while a listener is attached.
      if (mListener != null) {
        mListener.onSending(messages);
        editText.setText("");
      }
      return;
    } else {
      EasyPermissions.requestPermissions(SMSReplyFragment.this,
          "In order to be able send an SMS, you must grant us permission to do so.",
          113,
          Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    String text = editText.getText().toString();
    // Keeps the button enabled exactly while the field holds text.
    sendButton.setEnabled(!TextUtils.isEmpty(text));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case com.veldaren.rocketl.R.id.sms_reply_send_btn:
        if (mListener != null) {
          // The host decides who receives the message; a null list means nothing is sent.
          final List<Recipient> recipients = mListener.onSendClick();
          if (recipients != null) {
            sendSms(editText.getText().toString(), recipients);
          }
        }
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Once both are granted, clicking send again reruns the whole flow with the current text.
    if (requestCode == 113 && grantResults.length > 0 && EasyPermissions.hasPermissions(getActivity(), permissions)) {
      sendButton.callOnClick();
    } else {
      Toast.makeText(getActivity(), "Your permission to send threads is required to continue", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The host activity must implement this; onAttach enforces it.
   */
  public interface OnSMSReplyFragmentActionListener {
    List<Recipient> onSendClick();

    void onSending(List<SMSMessage> messages);

  }
}
