/*
 * Background task that posts a comment as a URL-encoded form to url_send_comment with Apache
 * HttpClient and reads the JSON reply. The execute arguments are, in order: site type, author
 * email, author name, message, thread ID and parent comment ID. The short result becomes one
 * CommentPostListener call on the UI thread.
 */
package com.cytaria.app.network;

import android.content.Context;
import android.os.AsyncTask;

import com.cytaria.app.R;
import com.cytaria.app.utils.DisqusUtils;
import com.cytaria.app.database.InitArticleJSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class PostCommentTask extends AsyncTask<String, Void, Short> {

    private CommentPostListener listener;
    private Context context;
    private final short RESULT_SUCCESS = 0;
    private final short RESULT_FAILURE = 1;

    public PostCommentTask(Context context, CommentPostListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected Short doInBackground(String... params) {
        return sendComment(params);
    }

    protected Short sendComment(String... params) {
        HttpClient httpclient = new DefaultHttpClient();
        // Each run creates its own client, and every site posts to the same target.
        HttpPost httppost = new HttpPost(context.getString(R.string.url_send_comment));
        short result;
        try {
            // Add your data
            List nameValuePairs = new ArrayList<NameValuePair>();
            // params[0] is parsed as a short site type. One site sends api_key from
            // getDisqusPublicShortname, and every other site sends api_secret from
            // getDisqusShortname.
            if (Short.valueOf(params[0]) == InitArticleJSON.TYPE_IADDICT)
                nameValuePairs.add(new BasicNameValuePair("api_key", DisqusUtils.getDisqusPublicShortname(context, Short.valueOf(params[0]))));
            else
                nameValuePairs.add(new BasicNameValuePair("api_secret", DisqusUtils.getDisqusShortname(context, Short.valueOf(params[0]))));
            nameValuePairs.add(new BasicNameValuePair("author_email", params[1]));
            nameValuePairs.add(new BasicNameValuePair("author_name", params[2]));
            boolean smartphone = context.getResources().getBoolean(R.bool.is_smartphone);
            // The sentFrom text is appended to the message, formatted with the smartphone or
            // tablet wording chosen by the is_smartphone resource.
            nameValuePairs.add(new BasicNameValuePair("message", params[3] + context.getString(R.string.sentFrom, context.getString((smartphone) ? R.string.sentFrom_smartphone
                    : R.string.sentFrom_tablet))));
            nameValuePairs.add(new BasicNameValuePair("thread", params[4]));
            // A parent ID of -1 or less leaves the parent field out, so the comment is posted at
            // the top level.
            if (Integer.parseInt(params[5]) > -1)
                nameValuePairs.add(new BasicNameValuePair("parent", params[5]));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            // BasicResponseHandler throws for HTTP status 300 or above, and the catch below turns
            // that into a failure.
            String httpResponse = httpclient.execute(httppost, new BasicResponseHandler());

            JSONObject obj = new JSONObject(httpResponse);
            // Only a JSON reply with code 0 counts as success; a missing code key throws and also
            // ends in failure.
            if (obj.getInt("code") == 0) // code 0 == success
                result = RESULT_SUCCESS;
            else
                result = RESULT_FAILURE;

        } catch (Exception e) {
            // Any exception, including an unparseable number in params[0] or params[5] or too few
            // arguments, gives RESULT_FAILURE.
            e.printStackTrace();
            result = RESULT_FAILURE;

        }
        return result;

    }

    @Override
    protected void onPostExecute(Short result) {
        dispatchResult(result);
    }

    /**
     * Nothing is called when listener is null.
     */
    protected void dispatchResult(Short result) {
        if (listener != null) {
            switch (result) {
            case RESULT_SUCCESS:
                listener.onCommentPosted();
                break;
            case RESULT_FAILURE:
                listener.onCommentFailed();
                break;
            default:
                break;
            }
        }
    }

}
