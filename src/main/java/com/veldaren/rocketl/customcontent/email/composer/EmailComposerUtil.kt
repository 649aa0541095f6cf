package com.veldaren.rocketl.customcontent.email.composer

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.veldaren.rocketl.customcontent.email.Attachment

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Properties

import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * Builds javax.mail messages and wraps them in the Gmail API message model.
 */
object EmailComposerUtil {
    /**
     * Create a MimeMessage using the parameters provided.
     *
     * @param to          email address of the receiver
     * @param from        email address of the sender, the mailbox account
     * @param subject     subject of the email
     * @param bodyText    body text of the email
     * @return the MimeMessage to be used to send email
     * @throws MessagingException
     */
    @Throws(MessagingException::class)
    fun createEmail(
            to: Array<String?>, cc: Array<String?>?, bcc: Array<String?>?, from: String?,
            subject: String?, bodyText: String?): MimeMessage {
        val props = Properties()
        // getDefaultInstance returns one process-wide session. These empty Properties only take
        // effect if no default session exists yet.
        val session = Session.getDefaultInstance(props, null)

        val email = MimeMessage(session)
        // A null from, subject or body is left unset rather than causing a failure.
        if (from != null) {
            email.setFrom(InternetAddress(from))
        }

        addRecipients(email, to, cc, bcc)
        if (subject != null) {
            email.setSubject(subject)
        }
        if (bodyText != null) {
            email.setText(bodyText)
        }
        return email
    }

    @Throws(MessagingException::class)
    private fun addRecipients(email: MimeMessage, to: Array<String?>, cc: Array<String?>?, bcc: Array<String?>?) {
        // Null addresses are skipped. A malformed address makes InternetAddress throw
        // AddressException, which is a MessagingException.
        for (addr in to) {
            if (addr != null) {
                val toAddress = InternetAddress(addr)
                email.addRecipient(Message.RecipientType.TO, toAddress)
            }
        }

        if (cc != null) {
            for (addr in cc) {
                if (addr != null) {
                    email.addRecipient(Message.RecipientType.CC, InternetAddress(addr))
                }
            }
        }

        if (bcc != null) {
            for (addr in bcc) {
                if (addr != null) {
                    email.addRecipient(Message.RecipientType.BCC, InternetAddress(addr))
                }
            }
        }
    }

    /**
     * Create a message from an email.
     *
     * @param emailContent Email to be set to raw of message
     * @return a message containing a base64url encoded email
     * @throws IOException
     * @throws MessagingException
     */
    @Throws(MessagingException::class, IOException::class)
    fun createMessageWithEmail(emailContent: MimeMessage): com.google.api.services.gmail.model.Message {
        // Serializes the whole MIME message, headers included, then base64url-encodes it without
        // padding for the raw field. For example, 3 bytes become 4 characters and 4 bytes become
        // 6.
        ByteArrayOutputStream().use { buffer ->
            emailContent.writeTo(buffer)
            val bytes = buffer.toByteArray()
            val encodedEmail = Base64.encodeBase64URLSafeString(bytes)
            val message = com.google.api.services.gmail.model.Message()
            message.raw = encodedEmail
            return message
        }
    }


    /**
     * Create a MimeMessage with FileAttachments using the parameters provided.
     *
     * @param to          email address of the receiver
     * @param from        email address of the sender, the mailbox account
     * @param subject     subject of the email
     * @param bodyText    body text of the email
     * @return MimeMessage  message to be sent
     * @throws MessagingException
     */
    @Throws(MessagingException::class, IOException::class)
    fun createEmailWithAttachment(to: Array<String?>,
                                  cc: Array<String?>?,
                                  bcc: Array<String?>?,
                                  from: String,
                                  subject: String,
                                  bodyText: String,
                                  files: List<Attachment?>?): MimeMessage {
        val props = Properties()
        val session = Session.getDefaultInstance(props, null)

        val email = MimeMessage(session)
        // Unlike createEmail, this method requires from, subject and body to be non-null.
        email.setFrom(InternetAddress(from))

        addRecipients(email, to, cc, bcc)

        email.setSubject(subject)

        val mimeMultipart = MimeMultipart()
        val bodyPart = MimeBodyPart()
        // The text part is added first so it comes before every attachment.
        bodyPart.setContent(bodyText, "text/plain")
        mimeMultipart.addBodyPart(bodyPart)
        if (files != null) {
            // Null attachments and attachments without a file are skipped. File contents are read
            // only when the message is written, so each file must still exist at send time.
            for (attachment in files) {
                val file = attachment?.file
                if (file == null) {
                    continue
                }
                val source = FileDataSource(file)
                val attachPart = MimeBodyPart()
                attachPart.dataHandler = DataHandler(source)
                attachPart.fileName = file.name
                mimeMultipart.addBodyPart(attachPart)
            }
        }

        // This replaces any single-part text content. The Content-Type becomes multipart/mixed
        // when the message is written.
        email.setContent(mimeMultipart)
        return email
    }
}
