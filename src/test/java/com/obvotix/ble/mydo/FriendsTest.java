package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;

import com.obvotix.ble.mydo.fragment.FriendFragment;

import org.junit.Test;

public class FriendsTest extends AppTest {

	@Test
	public void explore() throws Exception {
		for (int i = 0; i < 21; i++) Peer.register("user" + i, "secret1");
		MainActivity main = signIn("alice", "secret1");
		host.click(R.id.tvMyComments);
		boolean ok = host.waitFor(() -> FriendFragment.myInfo != null && main.findViewById(R.id.grid_one) != null
				&& ((GridView) main.findViewById(R.id.grid_one)).getAdapter() != null);
		System.out.println("ok=" + ok + " myInfo=" + FriendFragment.myInfo + " grid=" + main.findViewById(R.id.grid_one));
		GridView grid = (GridView) main.findViewById(R.id.grid_one);
		System.out.println("count=" + grid.getAdapter().getCount() + " children=" + grid.getChildCount());
	}
}
