/*
 * Loads one workflow task and shows it as three switchable lists: form sections, attachments and
 * approval history. It also shows up to five action labels taken from the server reply, and sends
 * the chosen action back. onCreate must run initView before initData, because initView sets the
 * flag sent in the load request and creates the adapters that ManageTask fills. An action label
 * either commits at once, takes the task back through QuHuiTask, or first opens NewChooseActivity,
 * whose reply reaches onActivityResult and reuses the button fields saved at click time.
 * Attachments download in parallel AuthTasks into a per-task folder, and their progress lives in
 * the application's downloader map, keyed by the rewritten URL.
 */
package com.syrevio.luzhoulj.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.newui.adapters.NewApprovalAdapter;
import com.syrevio.luzhoulj.newui.adapters.NewFormAdapter;
import com.syrevio.luzhoulj.newui.beans.ButtonsBean;
import com.syrevio.luzhoulj.newui.beans.Downloader;
import com.syrevio.luzhoulj.newui.beans.FormTableFieldsBean;
import com.syrevio.luzhoulj.newui.beans.FormsBean;
import com.syrevio.luzhoulj.newui.beans.GroupsBean;
import com.syrevio.luzhoulj.newui.beans.TaskAttachmentBean;
import com.syrevio.luzhoulj.newui.beans.TaskItemBean;
import com.syrevio.luzhoulj.ui.ExampleApplication;
import com.syrevio.luzhoulj.ui.OnLineWatch;
import com.syrevio.luzhoulj.utils.CallOtherOpeanFile;
import com.syrevio.luzhoulj.utils.FileUtils;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;
import com.syrevio.luzhoulj.utils.NetUtils;
import com.syrevio.luzhoulj.utils.ToolUtils;
import com.hb.views.Item;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ManageActivity2 extends Activity implements View.OnClickListener {
    private String tag = "ManageActivity2";
    /**
     * Comes from the intent and is reused in the load query, the attachment folder path and every
     * commit body.
     */
    private String taskid;
    private Window window;
    /**
     * The exact values "老费用系统" and "新费用系统" pick the commit endpoint, the parameter names and
     * whether attachment file names are double-encoded.
     */
    private String taskfrom;
    private Context context;
    private TextView title, no_approval, terminal, revocation, approval, reject;
    private TextView form_title, form_origantor;
    private ListView new_approval_list, new_attach_list;
    private Button new_form, new_attachment, new_approval, new_todo;
    private PinnedSectionListView new_listview;
    private LinearLayout layout_content;
    private ImageView buttons_control, back;
    /**
     * Rows for the pinned-section form list; ManageTask appends to it once per load and nothing
     * clears it.
     */
    private LinkedList<Item> items = new LinkedList<Item>();
    /**
     * Backing list for the sub-table dialog; it is reused on every tap, so the click handler
     * clears it first.
     */
    private LinkedList<String> strs = new LinkedList<String>();
    /**
     * Loading dialog for ManageTask; cancelling it finishes the activity.
     */
    private AlertDialog dialog;
    private NewFormAdapter adapter;
    private NewApprovalAdapter adapter3;
    private AttachmentAdapter adapter2;
    private ExampleApplication ea;
    /**
     * Created on the main thread with the activity, so Runnables that AuthTask posts from its
     * background thread run on the UI thread.
     */
    private Handler handler = new Handler();
    public static final String DOWNLOAD_FOLDER_NAME = "lzlj";
    private String folderpath;
    /**
     * Fixed action slots in the order no_approval, terminal, revocation, approval, reject; button
     * i of the server reply is written into slot i.
     */
    private LinkedList<TextView> textviews = new LinkedList<TextView>();
    private String instanceId;
    /**
     * CHOOSE_USER is the request code for NewChooseActivity, and NEW_CHOOSE_USER is the result
     * code handed back to the caller after a successful commit or take-back.
     */
    public static final int CHOOSE_USER = 1;
    public static final int NEW_CHOOSE_USER = 2;

    private EditText edittext;
    /**
     * The button fields are written by the action-label listener and read later in
     * onActivityResult, so they always hold the last tapped button's values.
     */
    private String user, pwd, bookMarkId, name, commitButtonValue, commitUserLogin, commitUserID, commitUserName;
    private ProgressDialog mpDialog;
    /**
     * Holds 2 when the intent's "name" is "已办事项" and 1 otherwise, and is sent as the flag query
     * parameter; it stays 0 until initView sets it.
     */
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there depends on it.
        setContentView(R.layout.new_layout_manager);
        initView();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed CHOOSE_USER reply commits; a cancelled chooser leaves the task
        // unchanged and the label can be tapped again.
        if (requestCode == CHOOSE_USER && resultCode == RESULT_OK) {
            String nextGroupAndUsers = data.getStringExtra("userinfo");
            Log.i(tag, "nextGroupAndUsers:" + nextGroupAndUsers);
            Map<String, String> map = new HashMap<String, String>();
            // The old system gets the chooser's userinfo string unchanged, together with the
            // stored login, a timestamp and the label text as commitButtonValue.
            if ("老费用系统".equals(taskfrom)) {
                map.put("TaskID", taskid);
                map.put("commitUserLogin", user);
                // The timestamp is the device's local time, formatted as year-month-day
                // hours:minutes:seconds.
                map.put("commitTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                map.put("commitButtonValue", commitButtonValue);
                map.put("commitResultValue", "hai");
                map.put("comment", edittext.getEditableText().toString() + "");
                map.put("nextGroupAndUsers", nextGroupAndUsers);
                new CommitTask().execute("http://portal.example:8800/CommitTask.ashx", map);
            } else if ("新费用系统".equals(taskfrom)) {
                map.put("taskID", taskid);
                map.put("bookMarkId", bookMarkId);
                map.put("commitUserLogin", commitUserLogin);
                map.put("commitUserName", commitUserName);
                map.put("commitUserId", commitUserID);
                map.put("comment", edittext.getEditableText().toString() + "");
                // For the new system the chooser must return four '&'-separated parts in the order
                // login, name, id, organization; for example "u1&Name&7&Dept" gives nextUserLogin
                // u1, nextUserName Name, nextUserId 7 and nextUserOrganizationName Dept.
                String[] strs = nextGroupAndUsers.split("&");
                map.put("nextUserLogin", strs[0]);
                map.put("nextUserName", strs[1]);
                map.put("nextUserId", strs[2]);
                map.put("nextUserOrganizationName", strs[3]);
                new CommitTask().execute("http://portal.example:8800/CommitTaskNewEx.ashx", map);
            }
        }
    }

    private void initData() {
        ea = (ExampleApplication) getApplication();
        taskid = getIntent().getStringExtra("taskid");
        Log.i(tag, "taskid:" + taskid);
        taskfrom = getIntent().getStringExtra("taskfrom");
        instanceId = getIntent().getStringExtra("instanceId");
        // Downloaded attachments go under external storage in lzlj/Attachment/<taskid>, so each
        // task has its own folder.
        folderpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DOWNLOAD_FOLDER_NAME + File.separator + "Attachment" + File.separator + taskid;
        // Both credentials default to "xxx" when no preference is stored; they are sent in the
        // load POST, and user also serves as the commit and take-back login.
        user = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).getString("SYREVIO_USERNAME", "xxx");
        pwd = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).getString("SYREVIO_PASSWORD", "xxx");
        try {
            // taskid, taskfrom and instanceId are UTF-8 URL-encoded so spaces and non-ASCII text
            // survive in the query; UTF-8 is always supported, so the catch is not expected to
            // run.
            new ManageTask().execute("http://portal.example:8800/GetTaskItemBasicInfo.ashx?" + "&taskId=" + URLEncoder.encode(taskid, "utf-8") + "&flag=" + flag + "&from=" + URLEncoder.encode(taskfrom, "utf-8") + "&instanceId=" + URLEncoder.encode(instanceId, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        context = this;
        // Shared progress dialog for CommitTask and QuHuiTask; because it is cancelable, the user
        // can hide it while the request keeps running.
        mpDialog = new ProgressDialog(context);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("提交中...");
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(true);
        edittext = (EditText) findViewById(R.id.layout_content_edit);
        back = (ImageView) findViewById(R.id.new_back);
        title = (TextView) findViewById(R.id.title);
        form_title = (TextView) findViewById(R.id.form_title);
        form_origantor = (TextView) findViewById(R.id.form_origantor);
        new_form = (Button) findViewById(R.id.new_form);
        new_attachment = (Button) findViewById(R.id.new_attachment);
        new_approval = (Button) findViewById(R.id.new_approval);
        new_todo = (Button) findViewById(R.id.new_todo);
        new_listview = (PinnedSectionListView) findViewById(R.id.dg_up_down_list);
        new_attach_list = (ListView) findViewById(R.id.new_attach_list);
        new_approval_list = (ListView) findViewById(R.id.dg_approval_list);
        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        buttons_control = (ImageView) findViewById(R.id.button_control);
        reject = (TextView) findViewById(R.id.reject);
        terminal = (TextView) findViewById(R.id.terminal);
        revocation = (TextView) findViewById(R.id.revocation);
        approval = (TextView) findViewById(R.id.approval);
        no_approval = (TextView) findViewById(R.id.no_approval);
        // The order of these adds defines which slot each server button lands in.
        textviews.add(no_approval);
        textviews.add(terminal);
        textviews.add(revocation);
        textviews.add(approval);
        textviews.add(reject);
        back.setOnClickListener(this);
        buttons_control.setOnClickListener(this);
        new_form.setOnClickListener(this);
        new_attachment.setOnClickListener(this);
        new_approval.setOnClickListener(this);
        name = getIntent().getStringExtra("name");
        // The flag must be set here, before initData builds the load URL that includes it.
        if ("已办事项".equals(name)) {
            flag = 2;
        } else {
            flag = 1;
        }
        new_todo.setOnClickListener(this);
        adapter = new NewFormAdapter(context);
        new_listview.setAdapter(adapter);
        adapter2 = new AttachmentAdapter();
        new_attach_list.setAdapter(adapter2);
        adapter3 = new NewApprovalAdapter(context);
        new_approval_list.setAdapter(adapter3);
        // Backing out of the loading dialog closes the whole screen instead of leaving it empty.
        dialog = new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        }).create();
        new_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                strs.clear();
                Item it = (Item) adapterView.getAdapter().getItem(position);
                FormsBean bean = it.getBean();
                // In this file only sub-table rows get setBean, so tapping a header or a plain
                // field row opens nothing.
                if (bean != null) {
                    View v = LayoutInflater.from(context).inflate(R.layout.dialog, null);
                    TextView subtitle = (TextView) v.findViewById(R.id.sub_title);
                    ListView list = (ListView) v.findViewById(R.id.sub_list);
                    Button close = (Button) v.findViewById(R.id.sub_close);
                    subtitle.setText(bean.getFormTable_Title() + "");
                    LinkedList<FormTableFieldsBean> ftfs = bean.getFormTable_Fields();
                    // Each field of the tapped sub-table becomes one "Caption:Value" line in the
                    // dialog list.
                    for (FormTableFieldsBean ftf : ftfs) {
                        strs.add(ftf.getCaption() + ":" + ftf.getValue());
                    }
                    list.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_item, strs));
                    final AlertDialog dg = new AlertDialog.Builder(context).create();
                    dg.setView(v, 0, 0, 0, 0);
                    dg.show();
                    // The dialog has no buttons of its own, so the inflated close button is the
                    // only explicit way to dismiss it.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dg.dismiss();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each tab case marks its own button tab_on and the others tab_down, and shows its list
        // while hiding the other two, so exactly one list is visible.
        switch (view.getId()) {
            case R.id.new_back:
                this.finish();
                break;
            case R.id.button_control:
                // button_control hides the action panel, and new_todo slides it back in with an
                // animation.
                layout_content.setVisibility(View.GONE);
                break;
            case R.id.new_form:
                new_form.setBackgroundResource(R.drawable.tab_on);
                new_approval.setBackgroundResource(R.drawable.tab_down);
                new_attachment.setBackgroundResource(R.drawable.tab_down);
                new_listview.setVisibility(View.VISIBLE);
                new_attach_list.setVisibility(View.GONE);
                new_approval_list.setVisibility(View.GONE);
                break;
            case R.id.new_attachment:
                new_form.setBackgroundResource(R.drawable.tab_down);
                new_approval.setBackgroundResource(R.drawable.tab_down);
                new_attachment.setBackgroundResource(R.drawable.tab_on);
                new_listview.setVisibility(View.GONE);
                new_attach_list.setVisibility(View.VISIBLE);
                new_approval_list.setVisibility(View.GONE);
                break;
            case R.id.new_approval:
                new_form.setBackgroundResource(R.drawable.tab_down);
                new_approval.setBackgroundResource(R.drawable.tab_on);
                new_attachment.setBackgroundResource(R.drawable.tab_down);
                new_listview.setVisibility(View.GONE);
                new_attach_list.setVisibility(View.GONE);
                new_approval_list.setVisibility(View.VISIBLE);
                break;
            case R.id.new_todo:
                layout_content.startAnimation(AnimationUtils.loadAnimation(context, R.anim.my_translate_action));
                layout_content.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fetches the task from the full URL it is given and turns the JSON reply into list rows,
     * header texts, adapter data and action labels.
     */
    class ManageTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing a dialog for an activity that is already finishing can fail, so the loading
            // view is only put up while it is still active.
            if (!((Activity) context).isFinishing()) {
                dialog.show();
                window = dialog.getWindow();
                // The content is replaced after show(), because AlertDialog builds its own layout
                // when it is first shown and would override a view set earlier.
                window.setContentView(R.layout.progress);
                TextView text = (TextView) window.findViewById(R.id.progress_text);
                text.setText("加载中...");
            }
        }

        @Override
        protected String doInBackground(String... strs) {
            String result = null;
            try {
                // Only the part up to and including '?' is logged; with no '?' in the URL, indexOf
                // gives -1 and an empty string is logged.
                Log.i(tag, "url:" + strs[0].substring(0, strs[0].indexOf('?') + 1));
                // the login goes in the POST body, not in the URL
                Map<String, String> login = new HashMap<String, String>();
                login.put("loginName", user);
                login.put("password", pwd);
                // Any exception leaves result null, which onPostExecute treats the same as a
                // failed request.
                result = HttpUtils.doPost(strs[0], login, context);
                Log.i(tag, "result:" + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // doPost answers "-1" when the request fails
            return "-1".equals(result) ? null : result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(tag, "finished");
            // The loading dialog is dismissed before the result is checked, so it closes on
            // failure too.
            dialog.dismiss();
            if (result != null) {
                try {
                    // Any exception from here on, whether in parsing or a later null, ends in the
                    // failure toast; views already filled before the exception keep their new
                    // values.
                    TaskItemBean bean = JsonUtils.parseUserFromJson(result, TaskItemBean.class);
                    LinkedList<FormsBean> formsbeans = bean.getTaskItemForms();
                    // Each form adds one header row, then either its field rows or its sub-table
                    // rows; fields win when both exist. For example, a form with 3 fields yields 4
                    // items.
                    if (formsbeans != null)
                        for (FormsBean formbean : formsbeans) {
                            // type 1 is a section header, type 0 a plain row
                            Item title = new Item(1, formbean.getFormTable_Title());
                            items.add(title);
                            LinkedList<FormTableFieldsBean> formtablefiledBeans = formbean.getFormTable_Fields();
                            LinkedList<FormsBean> formtabletableBeans = formbean.getFormTable_Tables();
                            if (formtablefiledBeans != null && formtablefiledBeans.size() != 0) {
                                for (FormTableFieldsBean formtablefiledbean : formtablefiledBeans) {
                                    Item content = new Item(0, formtablefiledbean.getCaption() + ":" + formtablefiledbean.getValue());
                                    items.add(content);
                                }
                            } else if (formtabletableBeans != null && formtabletableBeans.size() != 0) {
                                for (FormsBean fbean : formtabletableBeans) {
                                    Item content = new Item(0, fbean.getFormTable_Title());
                                    content.setBean(fbean);
                                    items.add(content);
                                }
                            }
                        }
                    title.setText(bean.getTaskTitle() + "");
                    form_title.setText(bean.getTaskTitle() + "");
                    // The originator line is the author name, a space, then the creation time,
                    // exactly as the server sends them.
                    form_origantor.setText("发起人:" + bean.getAuthorName() + " " + bean.getCreateTime());
                    adapter.setData(items);
                    adapter.notifyDataSetChanged();
                    // The attachment list may be null; AttachmentAdapter then reports zero rows.
                    adapter2.setData(bean.getTaskItemAttachment());
                    adapter2.notifyDataSetChanged();
                    adapter3.setData(bean.getTaskItemHistory());
                    adapter3.notifyDataSetChanged();
                    LinkedList<ButtonsBean> btbeans = bean.getButtons();
                    if (btbeans != null) {
                        // Button i fills slot i and becomes visible; slots beyond the reply's
                        // button count keep their layout state.
                        for (int i = 0; i < btbeans.size(); i++) {
                            String text = btbeans.get(i).getTitle();
                            textviews.get(i).setText(text + "");
                            // The tag carries the ButtonsBean, so the shared listener reads the
                            // data of the label that was actually tapped.
                            textviews.get(i).setTag(btbeans.get(i));
                            textviews.get(i).setVisibility(View.VISIBLE);
                            textviews.get(i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The label text is both the old system's commitButtonValue
                                    // and the value compared with "取回".
                                    commitButtonValue = ((TextView) view).getText().toString();
                                    Log.i(tag, "commitButtonValue:" + commitButtonValue);
                                    ButtonsBean buttonsBean = (ButtonsBean) view.getTag();
                                    LinkedList<GroupsBean> gbeans = buttonsBean.getGroups();
                                    // These are saved in fields because onActivityResult needs
                                    // them after the chooser returns.
                                    bookMarkId = buttonsBean.getId();
                                    commitUserID = buttonsBean.getCommitUserID();
                                    commitUserLogin = buttonsBean.getCommitUserLogin();
                                    commitUserName = buttonsBean.getCommitUserName();
                                    // The "取回" label skips the groups and goes straight to
                                    // QuHuiTask with the task id, the stored login and the current
                                    // comment.
                                    if ("取回".equals(commitButtonValue)) {
                                        new QuHuiTask().execute(taskid, user, edittext.getEditableText().toString() + "");
                                    } else {
                                        if (gbeans != null) {
                                            // An empty group list means there is no next handler
                                            // to pick, so it commits straight to the new-system
                                            // endpoint with blank next-user fields, whatever
                                            // taskfrom is.
                                            if (gbeans.size() == 0) {
                                                Map<String, String> map = new HashMap<String, String>();
                                                map.put("taskID", taskid);
                                                map.put("bookMarkId", bookMarkId);
                                                map.put("commitUserLogin", commitUserLogin);
                                                map.put("commitUserName", commitUserName);
                                                map.put("commitUserId", commitUserID);
                                                map.put("comment", edittext.getEditableText().toString() + "");
                                                map.put("nextUserLogin", "");
                                                map.put("nextUserName", "");
                                                map.put("nextUserId", "");
                                                map.put("nextUserOrganizationName", "");
                                                new CommitTask().execute("http://portal.example:8800/CommitTaskNewEx.ashx", map);
                                            } else {
                                                // The groups and taskfrom go to the chooser, and its
                                                // reply arrives in onActivityResult under
                                                // CHOOSE_USER.
                                                startActivityForResult(new Intent(context, NewChooseActivity.class).putExtra("chooseusers", gbeans).putExtra("taskfrom", taskfrom), CHOOSE_USER);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Takes the task back; the parameters are, in order, task id, login name and comment, all sent
     * as POST fields.
     */
    class QuHuiTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mpDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("taskid", strings[0]);
            map.put("loginName", strings[1]);
            map.put("comment", strings[2]);
            return HttpUtils.doPost("http://portal.example:8800/QuHuiTask.ashx?", map, context);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.i(tag, "result:" + s);
            mpDialog.dismiss();
            // Success is only a body that is exactly "1" with its quotes; anything else, null
            // included, shows the failure toast and the activity stays open.
            if ("\"1\"".equals(s)) {
                // The caller receives NEW_CHOOSE_USER as the result code before the activity
                // finishes.
                setResult(NEW_CHOOSE_USER);
                Toast.makeText(context, "处理成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(context, "取回失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a commit; objs[0] must be the endpoint String and objs[1] a Map<String, String> of
     * form fields, because both are cast without checks.
     */
    class CommitTask extends AsyncTask<Object, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mpDialog.show();
        }

        @Override
        protected String doInBackground(Object... objs) {
            return HttpUtils.doPost((String) objs[0], (Map<String, String>) objs[1], context);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mpDialog.dismiss();
            Log.i(tag, "result:" + s);
            // Uses the same quoted-"1" success rule as QuHuiTask; on failure the screen stays open
            // so the user can retry.
            if ("\"1\"".equals(s)) {
                setResult(NEW_CHOOSE_USER);
                Toast.makeText(context, "处理成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(context, "处理失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class AttachmentAdapter extends BaseAdapter {
        List<TaskAttachmentBean> beans;

        public void setData(List<TaskAttachmentBean> beans) {
            this.beans = beans;
        }

        @Override
        public int getCount() {
            // Reporting 0 for null lets the list be attached in initView before any data arrives.
            return beans == null ? 0 : beans.size();
        }

        @Override
        public Object getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so listeners, texts and
            // progress are rebuilt from current state on every notifyDataSetChanged, including the
            // 2-second refresh from AuthTask.
            final ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.new_attachlist_item, null);
            holder.icon = (ImageView) view.findViewById(R.id.attach_icon);
            holder.seeonline = (Button) view.findViewById(R.id.attach_seeonline);
            holder.download = (Button) view.findViewById(R.id.attach_download);
            holder.title = (TextView) view.findViewById(R.id.attach_title);
            holder.author = (TextView) view.findViewById(R.id.attach_author);
            holder.time = (TextView) view.findViewById(R.id.attach_time);
            holder.progressbar = (ProgressBar) view.findViewById(R.id.attach_progress);
            String size = beans.get(position).getSize();
            if (!("".equals(size)) && size != null) {
                // The size string is scaled by 1024 for the bar's maximum; for example "2.5" gives
                // 2560. The download click applies the same scaling to the Downloader file size.
                holder.progressbar.setMax((int) (Float.parseFloat(size) * 1024));
            }
            // The icon is chosen from the title's extension, not from the URL.
            holder.icon.setBackgroundResource(getImageResId(beans.get(position).getTitle()));
            holder.seeonline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, OnLineWatch.class).putExtra("online_url", beans.get(position).getUrl()).putExtra("title", beans.get(position).getTitle()));
                }
            });
            // This key derivation must match the one in the download listener exactly, or the
            // progress lookup below misses the running Downloader.
            String url = beans.get(position).getUrl();
            // for the old system the file name part of the url is encoded twice
            if ("老费用系统".equals(taskfrom)) {
                try {
                    // Example: for a last path part "a b.doc", the first encode gives "a+b.doc"
                    // and the second gives "a%2Bb.doc"; the part before the final '/' is left
                    // unchanged.
                    url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1), "utf-8"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Any '+' still present, which happens for new-system URLs, becomes "%20".
            if (url.contains("+")) {
                url = url.replaceAll("\\+", "%20");
            }
            // Rows with no registered Downloader show progress 0.
            holder.progressbar.setProgress(ea.getDownloaders().get(url) == null ? 0 : (int) ea.getDownloaders().get(url).getProgress());
            holder.author.setText(beans.get(position).getAuthor() + "");
            holder.title.setText(beans.get(position).getTitle() + "");
            holder.time.setText(beans.get(position).getCreateTime() + "");
            File folder = new File(folderpath);
            // The folder is created on every row build so that both the state check and a later
            // download have a directory to work in.
            if (!folder.exists() || !folder.isDirectory()) {
                folder.mkdirs();
            }
            // FileUtils.isFileExit returns a state for the target path, and it selects one of
            // three modes: "finished" opens, "downloading" disables the button, and anything else
            // offers a download.
            String state = FileUtils.isFileExit(folderpath + File.separator + beans.get(position).getTitle());
            if (state.equals("finished")) {
                holder.progressbar.setVisibility(View.GONE);
                holder.download.setText("打开");
                holder.download.setBackgroundResource(R.drawable.attach_clickable);
                holder.download.setClickable(true);
                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String extension = null;
                        try {
                            // The extension runs from the last '.'; a title with no dot makes
                            // substring(-1) throw, which lands in the catch and shows the
                            // unsupported-format toast.
                            extension = beans.get(position).getTitle().substring(beans.get(position).getTitle().lastIndexOf("."));
                            String path = attachmentPath(beans.get(position).getTitle());
                            // Office formats open in an external app through CallOtherOpeanFile,
                            // and other allowed formats open in ImageCapture; a null path, meaning
                            // the title would leave the folder, falls through to the unsupported
                            // toast.
                            if (path != null && ToolUtils.isOfficeAllowRead(extension)) {
                                CallOtherOpeanFile.openFile(context, new File(path));
                            } else if (path != null && ToolUtils.isOtherAllowRead(extension)) {
                                startActivity(new Intent(context, ImageCapture.class).putExtra("path", path).putExtra("title", beans.get(position).getTitle()));
                            } else {
                                Toast.makeText(context, "不支持打开该格式", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "不支持打开该格式", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (state.equals("downloading")) {
                holder.progressbar.setVisibility(View.VISIBLE);
                holder.download.setText("下载中");
                holder.download.setBackgroundResource(R.drawable.attach_clicked);
                holder.download.setClickable(false);
                holder.progressbar.setVisibility(View.VISIBLE);
            } else {
                holder.progressbar.setVisibility(View.GONE);
                holder.download.setText("下载");
                holder.download.setBackgroundResource(R.drawable.attach_clickable);
                holder.download.setClickable(true);
                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Network, mounted storage and a valid path are checked in that order;
                        // each failure shows a toast and returns before any Downloader is
                        // registered.
                        if (!NetUtils.isNetworkAvailable(context)) {
                            Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!hasSdcard()) {
                            Toast.makeText(context, "sd卡未挂载", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final String filepath = attachmentPath(beans.get(position).getTitle());
                        if (filepath == null) {
                            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
                        // The Downloader is registered before the task starts, so the next row
                        // refresh finds it and shows its progress.
                        Downloader downloader = new Downloader();
                        if (!("".equals(size)) && size != null) {
                            downloader.setFilesize((long) (Float.parseFloat(size) * 1024));
                        }
                        holder.progressbar.setVisibility(View.VISIBLE);
                        String url = beans.get(position).getUrl();
                        if ("老费用系统".equals(taskfrom)) {
                            try {
                                url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1), "utf-8"), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (url.contains("+")) {
                            url = url.replaceAll("\\+", "%20");
                        }
                        ea.getDownloaders().put(url, downloader);
                        // From Honeycomb on, plain execute() runs tasks one after another, so the
                        // thread pool is used to let several attachments download at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new AuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filepath);
                        } else {
                            new AuthTask().execute(url, filepath);
                        }
                    }
                });
            }
            return view;
        }

        class ViewHolder {
            ImageView icon;
            Button seeonline, download;
            TextView title, author, time, size;
            ProgressBar progressbar;
        }
    }

    public boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; a read-only mount is reported as unavailable.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the target path for an attachment title, or null when the title would resolve
     * outside folderpath. Both paths are canonicalized and the file must start with the folder
     * plus a separator. For example, "report.doc" gives folderpath/report.doc, while "../x.doc" or
     * a title resolving to the folder itself gives null. The returned string is built from the
     * original title, not the canonical form. An IOException also yields null, and String.valueOf
     * turns a null title into "null".
     */
    private String attachmentPath(String title) {
        try {
            File base = new File(folderpath).getCanonicalFile();
            File file = new File(base, String.valueOf(title)).getCanonicalFile();
            if (file.getPath().startsWith(base.getPath() + File.separator)) {
                return folderpath + File.separator + title;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads one attachment in the background and doubles as the Runnable that keeps the list
     * refreshed while it runs; params are the URL key and the target file path.
     */
    class AuthTask extends AsyncTask<String, Void, String> implements Runnable {
        File temp;
        String url, filepath;

        @Override
        protected String doInBackground(String... params) {
            Log.i(tag, "doInBackground");
            url = params[0];
            filepath = params[1];
            // A ".temp" file is created next to the target before the download starts and is
            // deleted again only when the download does not report "ok".
            temp = new File(params[1] + ".temp");
            Log.i(tag, "filepath:" + filepath);
            String result;
            try {
                if (!(temp.exists())) {
                    temp.createNewFile();
                }
                // Posting from the background thread onto the main-thread handler starts this
                // task's own refresh loop.
                handler.post(this);
                // The application object is passed along, and only an "ok" result counts as
                // success in onPostExecute.
                result = HttpUtils._get(params[0], params[1], ea);
            } catch (Exception e) {
                e.printStackTrace();
                result = "failed";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Each AuthTask is a separate Runnable, so removeCallbacks(this) stops only this
            // download's refresh loop. The Downloader entry is removed next, and a final refresh
            // lets the row re-read its file state.
            handler.removeCallbacks(this);
            ea.getDownloaders().remove(url);
            if ("ok".equals(result)) {
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                if (temp.exists()) {
                    temp.delete();
                }
            }
            adapter2.notifyDataSetChanged();
        }

        // refreshes the attachment list every 2 seconds while the download runs
        @Override
        public void run() {
            adapter2.notifyDataSetChanged();
            handler.postDelayed(this, 2000);
        }
    }

    /**
     * Maps a file title to an icon by its last extension; a title without a dot throws inside the
     * try, leaves extension null and gets the generic text icon.
     */
    private int getImageResId(String formType) {
        String extension = null;
        try {
            extension = formType.substring(formType.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The comparisons are case-sensitive, so for example ".XLSX" also falls through to the
        // text icon.
        if (".xls".equals(extension) || ".xlsx".equals(extension)) {
            return R.drawable.excel;
        } else if (".doc".equals(extension) || ".docx".equals(extension)) {
            return R.drawable.word;
        } else if (".ppt".equals(extension) || ".pptx".equals(extension)) {
            return R.drawable.powerpoint;
        } else {
            return R.drawable.text;
        }
    }

    /**
     * Returns true only for an exact, case-sensitive match, including the leading dot, against the
     * five image suffixes listed below.
     */
    public boolean isAllowRead(String suffix) {
        String[] suffixs = {".png", ".jpg", ".gif", ".bmp", ".jpeg"};
        boolean tag = false;
        for (String s : suffixs) {
            if (s.equals(suffix)) {
                tag = true;
                break;
            }
        }
        return tag;
    }
}
