/*
 * Shows the authenticators passed in the launching intent as a list, reports the user's choice
 * through the handler held by FIDOUISDK, and then closes. onCreate turns each authenticator into a
 * map in items, in the same order, and AuthenticatorAdapter reads that list directly. Picking a
 * row sends code 0 with the row position under "sampleAuthIndex". Pressing back sends code 3 with
 * no data. The screen finishes in both cases, even when no handler is set.
 */
package cn.com.dalrevex.fido.ui.selection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.ui.FIDOUISDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticatorSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Package-private so AuthenticatorAdapter can read it. Position i here describes
     * authenticators.get(i).
     */
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private List<AuthenticatorInfo> authenticators;
    private Handler handler;
    /**
     * Built with this before onCreate runs, which works because the adapter only reads items once
     * the list asks for rows after setAdapter.
     */
    private BaseAdapter adapter = new AuthenticatorAdapter(this);


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_authenticator_selection", "layout", getPackageName()));

        handler = FIDOUISDK.getHandler();

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // The launching intent must carry this list as an extra, because the loop below iterates
        // it without a null check.
        authenticators = (List<AuthenticatorInfo>) data.get("authenticators");

        for (final AuthenticatorInfo info : authenticators) {
            final Map<String, Object> map = new HashMap<String, Object>();
            final StringBuilder title = new StringBuilder();
            final String sampleType = info.getType();
            String prefix = "";
            // Each known type code puts its label and a space before the name. For example,
            // "004D#0002" with name "A" gives "声纹 A", and an unknown code gives just "A".
            if ("004D#0001".equals(sampleType)) prefix = "指纹 ";
            if ("004D#0002".equals(sampleType)) prefix = "声纹 ";
            if ("004D#0003".equals(sampleType)) prefix = "口令 ";
            if ("004D#0004".equals(sampleType)) prefix = "手势 ";
            title.append(prefix).append(info.getName());
            map.put("title", title.toString());
            map.put("pic", info.getPicture());
            map.put("description", info.getDescription());
            items.add(map);
        }
        final ListView lvw = (ListView) findViewById(getResources().getIdentifier("list_view", "id", getPackageName()));
        lvw.setAdapter(adapter);
        lvw.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

        // Without a handler, the choice is dropped but the screen still closes.
        if (handler != null) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.what = 0;
            // The position is a valid index into the received authenticators list because items
            // was built from it in order.
            bundle.putInt("sampleAuthIndex", position);
            message.setData(bundle);
            handler.sendMessage(message);
        }

        finish();
    }


    @Override
    public void onBackPressed() {
        if (handler != null) {
            final Message message = Message.obtain();
            // A bare message with code 3, distinct from the selection code 0, lets the receiver
            // tell backing out from a choice.
            message.what = 3;
            handler.sendMessage(message);
        }

        finish();
    }
}
