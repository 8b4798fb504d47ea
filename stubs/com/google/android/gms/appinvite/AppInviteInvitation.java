// Stand-in for App Invites (invite service is gone): builds a plain ACTION_SEND text share instead.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    /** EXTRA_SUBJECT: title; EXTRA_STREAM: image; EXTRA_TEXT: message, call to action, link. */
    public static class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;
        private Uri customImage;
        private CharSequence callToActionText;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            // No length check is made here; the library rejects an overlong message with
            // IllegalArgumentException.
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setCustomImage(Uri customImage) {
            this.customImage = customImage;
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            // No length check is made here; the library requires 2 to 20 characters.
            this.callToActionText = callToActionText;
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder();
            for (Object line : new Object[] {message, callToActionText, deepLink}) {
                if (line != null) {
                    text.append(text.length() == 0 ? "" : "\n").append(line);
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (customImage != null) {
                intent.putExtra(Intent.EXTRA_STREAM, customImage);
            }
            return intent;
        }
    }
}
