/*
 * Lists the usernames passed in the launching intent, reports the picked row through FIDOUISDK's
 * handler, and closes. onCreate builds one map per username in items, which UserAdapter reads
 * directly, all with the same icon. A click sends code 0 with the row position under "userId",
 * back sends code 3 with no data, and both paths finish the activity.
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

import cn.com.dalrevex.fido.ui.FIDOUISDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

    private Handler handler;
    private List<String> userList;
    /**
     * Package-private so UserAdapter can read it. Its order matches userList, so a row position
     * indexes that list.
     */
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /**
     * Created before onCreate, which works because the adapter only reads items when the list
     * requests rows after setAdapter.
     */
    private BaseAdapter adapter = new UserAdapter(this);


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_user_selection", "layout", getPackageName()));

        handler = FIDOUISDK.getHandler();

        Intent intent = getIntent();
        int userIcon = getResources().getIdentifier("fruser", "drawable", getPackageName());
        userList = intent.getStringArrayListExtra("userList");

        // A missing or empty extra leaves items empty, so the list shows no rows.
        if (userList != null && userList.size() != 0) {
            for (final String username : userList) {
                Map<String, Object> map = new HashMap<>();
                map.put("pic", userIcon);  // 用户icon
                map.put("title", username);
                map.put("description", "可登录用户： ".concat(String.valueOf(username)));
                items.add(map);
            }
        }

        final ListView lvw = (ListView) findViewById(getResources().getIdentifier("list_view", "id", getPackageName()));
        lvw.setAdapter(adapter);
        lvw.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            Bundle bundle = new Bundle();
            // Despite the key name, the value is the row position, which is the username's index
            // in the received userList.
            bundle.putInt("userId", position);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        finish();
    }


    @Override
    public void onBackPressed() {
        if (handler != null) {
            final Message message = Message.obtain();
            // Code 3 carries no data, and its differing what value separates backing out from a
            // pick.
            message.what = 3;
            handler.sendMessage(message);
        }

        finish();
    }

}
