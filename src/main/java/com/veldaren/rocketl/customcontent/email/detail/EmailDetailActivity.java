/*
 * Shows a single email. The activity is started with a mail id, injects its presenter, attaches
 * itself as the view and asks the presenter to fetch the mail. The presenter answers through
 * onFetchMailSuccess, which decodes the raw body as a MIME message and renders its HTML, or its
 * plain text wrapped in HTML, in a WebView. It then marks the mail read and reveals the
 * mark-unread button. Reply opens the composer with the cached mail. The presenter is attached on
 * create and on window attach, and it is detached on window detach, which cancels pending
 * requests.
 */
package com.veldaren.rocketl.customcontent.email.detail;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.MessageWebView;
import com.veldaren.rocketl.customcontent.email.base.EmailContract;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;
import com.veldaren.rocketl.customcontent.email.composer.EmailComposerActivity;
import com.veldaren.rocketl.customcontent.email.inbox.GMailAccountPresenterImpl;
import com.veldaren.rocketl.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import timber.log.Timber;

public class EmailDetailActivity extends AppCompatActivity implements EmailContract.EmailDetailView {
    public static final String TAG = EmailDetailActivity.class.getSimpleName();
    TextView mFromTv;
    TextView mToTv;
    TextView mSubjectTv;
    MessageWebView mWebView;
    ImageButton mMarkUnreadIv;
    /**
     * Set by the members injector during getComponent().inject(this) in onCreate, and null before
     * that.
     */
    EmailContract.EmailDetailPresenter mPresenter;
    EmailDetailComponent mComponent;
    /**
     * Supplies the Google account credential that the presenter needs before it can fetch the raw
     * mail body.
     */
    GMailAccountContract.GMailAccountPresenter mAccountDelegate;

    /**
     * Only the mail id travels in the intent under "extra_mail", and the detail screen fetches the
     * full mail itself.
     */
    public static Intent getIntent(Context context, Mail mail){
        Intent intent = new Intent(context, EmailDetailActivity.class);
        intent.putExtra("extra_mail",mail.id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time for Firebase Performance start tracing, before the framework's
        // own onCreate runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity");
        super.onCreate(savedInstanceState);
        // Injection must come before attachView, because mPresenter is null until then.
        getComponent().inject(this);
        mAccountDelegate = new GMailAccountPresenterImpl();
        // The presenter ignores fetchMail when no view is attached, so attaching must come before
        // the fetch.
        mPresenter.attachView(this);
        setContentView(R.layout.layout_inboxview_detail);
        // The views must be looked up before a fetch result can reach setMail. Results come back
        // later on the main thread.
        initViewComponents();

        // Without the id extra, the activity closes without making any request.
        if(getIntent().hasExtra("extra_mail")) {
            final String id = getIntent().getStringExtra("extra_mail");
            mPresenter.fetchMail(id);
        }
        else {
            finish();
        }

        Utils.trackEvent("inbox_detail_shown", this);
    }

    /**
     * Built lazily, once per activity instance. The cast requires the application object to be a
     * LauncherApp.
     */
    public EmailDetailComponent getComponent(){
        if(mComponent == null){
            mComponent = DaggerEmailDetailComponent.builder()
                    .appComponent(((LauncherApp) getApplication()).getAppComponent())
                    .build();
        }
        return mComponent;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // attachView only replaces the stored reference, so attaching again after onCreate is
        // harmless, and it restores the view after a detach.
        mPresenter.attachView(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching also disposes every subscription, so results that arrive afterwards are
        // dropped.
        mPresenter.detachView(this);
    }

    private void initViewComponents() {
        Toolbar toolbar = findViewById(com.veldaren.rocketl.R.id.inbox_detail_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFromTv = findViewById(com.veldaren.rocketl.R.id.iv_detail_from);
        mToTv = findViewById(com.veldaren.rocketl.R.id.iv_detail_to);
        mSubjectTv = findViewById(com.veldaren.rocketl.R.id.iv_detail_subject);
        mMarkUnreadIv = findViewById(com.veldaren.rocketl.R.id.iv_mark_unread);
        // Stays hidden until a fetch succeeds, so the click handler below only runs once the
        // presenter has a cached mail.
        mMarkUnreadIv.setVisibility(View.GONE);
        mMarkUnreadIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.trackEvent("inbox_message_marked_unread", EmailDetailActivity.this);
                mPresenter.setEmailReadStatus(mPresenter.getMail(),false);
            }
        });

        View replyButton = findViewById(com.veldaren.rocketl.R.id.detail_reply_button);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("inbox_message_reply_tapped", EmailDetailActivity.this);
                // The reply is built from the presenter's cached mail, which is set only after a
                // successful fetch.
                Intent composer = EmailComposerActivity.Companion.getReplyIntent(mPresenter.getMail());
                startActivity(composer);
            }
        });

        mWebView = findViewById(com.veldaren.rocketl.R.id.iv_detail_wv);
        // configure runs before the client is set, so the client below is the one that stays in
        // place.
        mWebView.configure();
        mWebView.setWebViewClient(new WebViewClient() {
            // mIsRunning stops a second width update from being queued while one is still pending.
            // mZoomScale holds the last scale that was applied.
            private boolean mIsRunning = false;
            float mZoomScale = 0;

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                float density = displaymetrics.density;

                width = (int) (width / density);

                // After each page load, adds a viewport meta tag that fits the page to the device
                // width and turns off user zoom. evaluateJavascript needs KitKat, hence the
                // TargetApi annotation.
                view.evaluateJavascript("javascript:var metaTag=document.createElement('meta');\nmetaTag.name = \"viewport\"\nmetaTag.content = \"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\"\ndocument.getElementsByTagName('head')[0].appendChild(metaTag);", null);
            }

            @Override
            public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                if (view.isShown()) {
                    // For example, mZoomScale starts at 0, so a first change to 1.0 differs by 1.0
                    // and schedules an update. A later change from 1.000 to 1.005 stays under 0.01
                    // and is ignored. postDelayed returns true only when the runnable was queued.
                    if (!mIsRunning && Math.abs(mZoomScale - newScale) > 0.01f) {
                        mIsRunning = view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 100 ms later. It records the new scale and sets the body
                                // width to the window's inner width, so the text reflows at the
                                // new zoom.
                                mZoomScale = newScale;
                                Timber.d("Scale=" + newScale);
                                view.evaluateJavascript("javascript:document.getElementsByTagName('body')[0].style.width=window.innerWidth+'px';", null);
                                mIsRunning = false;
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /**
     * Quotes are stripped from the sender and recipient. The body holds the whole raw message as
     * base64 text, which is decoded to bytes and parsed as a MIME message.
     */
    public void setMail(Mail mail){
        mFromTv.setText(String.format("From: %s",mail.from.replace("\"", "")));
        mToTv.setText(String.format("To: %s",mail.to.replace("\"", "")));
        mSubjectTv.setText(mail.subject);

        byte[] emailBytes = Base64.decodeBase64(mail.body.getBytes());

        Properties props = new Properties();
        // An empty-properties session is enough here, because it is used only to parse the message
        // from memory.
        Session session = Session.getDefaultInstance(props, null);

        try {
            MimeMessage email = new MimeMessage(session, new ByteArrayInputStream(emailBytes));

            Object content = email.getContent();
            if (content instanceof Multipart) {

                Multipart mp = (Multipart) content;
                String html;
                try {
                    for (int i = 0; i < mp.getCount(); i++) {
                        BodyPart bp = mp.getBodyPart(i);
                        // A nested multipart (an alternative or related body beside attachments)
                        // is searched in place of the rest of this level.
                        if (bp.getContent() instanceof Multipart) {
                            mp = (Multipart) bp.getContent();
                            // i is set to -1 so that the loop increment restarts the scan at part
                            // 0 of the nested multipart.
                            i = -1;
                            continue;
                        }
                        // A quoted, case-insensitive search, so a type such as "Text/HTML;
                        // charset=utf-8" also matches.
                        Pattern r = Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE);
                        Matcher m = r.matcher(bp.getContentType());
                        if (m.find() && bp.getContent() instanceof String) {
                            html = (String) bp.getContent();
                            html = wrapWithHtml(html);
                            // Only the first HTML part is shown. The break ends the scan.
                            mWebView.loadDataWithBaseURL("value://", html, "text/html", "UTF-8", null);
                            break;
                        } else {
                            // A part that is not HTML loads the snippet as plain text. A later
                            // HTML part in the same scan replaces it, so the snippet stays only
                            // when no HTML part is found.
                            mWebView.loadDataWithBaseURL(null, mail.snippet, "text/plain", "UTF-8", null);
                        }
                    }
                } catch (MessagingException | IOException e) {
                    // Failures while reading the parts are only printed, and whatever was already
                    // loaded stays on screen.
                    e.printStackTrace();
                }
            } else {
                String html = content.toString();
                String contentType = email.getContentType();
                String encoding = email.getEncoding();

                // Plain text is wrapped in an HTML page before display
                if (contentType.contains("text/plain")) {
                    // htmlEncode escapes characters such as <, > and &, so the text shows
                    // literally inside the wrapper.
                    html = wrapWithHtml(TextUtils.htmlEncode(html));
                }

                // Bodies of any type other than plain text are passed to the WebView unchanged.
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        } catch (MessagingException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The check looks for the exact lowercase "<html>". A page that starts with "<HTML>" or "<html
     * lang=...>" is wrapped a second time. The word-break style keeps long unbroken strings such
     * as URLs inside the screen width.
     */
    private String wrapWithHtml(String html) {
        if(!html.contains("<html>")){
            html = "<html><body><div style=\"word-break: break-all;\">" + html + "</div></body></html>";
        }
        return html;
    }

    @Override
    public void onFetchMailSuccess(Mail mail) {
        // The order is: render the mail, ask the server to mark it read, and then show the
        // mark-unread button.
        setMail(mail);
        mPresenter.setEmailReadStatus(mail,true);
        mMarkUnreadIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFetchMailError(Throwable e) {
        // The error snackbar is anchored on the web view, which initViewComponents has already set
        // up.
        Snackbar.make(mWebView, R.string.error_mail_detail_fetching,
                Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onChangeMailStatusSuccess(Mail mail, boolean isRead) {
        // Only a change to unread gets feedback. The read change made after each fetch is silent,
        // and the button is hidden once the mail is unread.
        if(!isRead) {
            mMarkUnreadIv.setVisibility(View.GONE);
            Snackbar.make(mWebView, getString(R.string.success_msg_mail_detail_status_unread),
                    Snackbar.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    public void onChangeMailStatusError(Throwable e) {

    }

    @Override
    public GoogleAccountCredential getCredentials() {
        // The presenter sets the mail's account name on this credential before it requests the
        // body.
        return mAccountDelegate.getCredentials();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.customcontent.email.detail.EmailDetailActivity");
        super.onStart();
    }
}
