/*
 * Lets the user pick exactly one person from groups passed in through the intent and returns that
 * person as a delimited string. initView flattens the GroupsBean list into Item rows, a type 1
 * header for each group followed by type 0 rows for its users, and gives them to a
 * NewChooseAdapter on a pinned-section list. The save button counts the checked rows and returns
 * the single checked one, with the string format chosen by the taskfrom extra.
 */
package com.syrevio.luzhoulj.newui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.newui.adapters.NewChooseAdapter;
import com.syrevio.luzhoulj.newui.beans.GroupsBean;
import com.syrevio.luzhoulj.newui.beans.UsersBean;
import com.hb.views.Item;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.LinkedList;
import java.util.List;

public class NewChooseActivity extends Activity {
	private PinnedSectionListView listview;
	private NewChooseAdapter adapter;
	private ImageView back;
	private Button save;
	private List<GroupsBean> groups;
	private Context c;
	private LinkedList<Item> items = new LinkedList<Item>();
	private String tag = "NewChooseActivity";
	private String taskfrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_character);
		c = this;
		// The chooseusers extra must be present, because initView loops over groups without a null
		// check.
		groups = (List<GroupsBean>) getIntent().getSerializableExtra(
				"chooseusers");
		taskfrom = getIntent().getStringExtra("taskfrom");
		initView();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.lz_back);
		save = (Button) findViewById(R.id.role_saved);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts the checked rows first, so zero or several checked rows stop with a toast
				// before any result is set.
				int check_num = 0;
				String user_id;
				String user_name;
				String post_id;
				String post_name;
				for (Item user : items) {
					if (user.isChecked()) {
						check_num++;
					}
				}
				if (check_num > 1) {
					Toast.makeText(c, "只能选一个人", Toast.LENGTH_SHORT).show();
				} else if (check_num == 0) {
					Toast.makeText(c, "必须选一个人", Toast.LENGTH_SHORT).show();
				} else {
					for (Item user : items) {
						if (user.isChecked()) {
							// First format: group id, group title, login and name joined by ^, for
							// example 7^GroupA^login^name.
							if ("老费用系统".equals(taskfrom)) {
								user_id = user.getId() + "";
								post_id = user.getTitle();
								user_name = user.getUserbean().getLogin();
								post_name = user.getUserbean().getName();
								String result = user_id + "^" + post_id + "^"
										+ user_name + "^" + post_name;
								setResult(RESULT_OK, new Intent().putExtra(
										"userinfo", result));

							} else if ("新费用系统".equals(taskfrom)) {
								// Second format: login, name, user id and organization name joined
								// by &.
								String user_name_o = user.getUserbean()
										.getLogin();
								String post_name_o = user.getUserbean()
										.getName();
								String user_id_o = user.getUserbean().getId();
								String organizationName = user.getUserbean()
										.getOrganizationName();
								String result = user_name_o + "&"
										+ post_name_o + "&" + user_id_o + "&"
										+ organizationName;
								setResult(RESULT_OK, new Intent().putExtra(
										"userinfo", result));

							}

							// Runs for the checked row even when taskfrom matches neither value,
							// in which case the activity finishes without setting a result.
							finish();
						}
					}
				}

			}
		});
		listview = (PinnedSectionListView) findViewById(R.id.dg_up_down_list);
		adapter = new NewChooseAdapter(c);

		for (GroupsBean group : groups) {
			// type 1: group section header
			Item group_name = new Item(1, group.getTitle());
			items.add(group_name);
			LinkedList<UsersBean> users = group.getUsers();
			if (users != null) {
				for (UsersBean user : users) {
					// type 0: user entry
					Item filename = new Item(0, user.getName());
					// Each user row carries its group's title and id, which the first result
					// format reads back.
					filename.setTitle(group.getTitle());
					filename.setId(group.getID());
					filename.setUserbean(user);
					items.add(filename);
				}
			}
		}
		// The adapter receives the flattened list that the save button later scans for checked
		// rows.
		adapter.setData(items);
		listview.setAdapter(adapter);
	}
}
