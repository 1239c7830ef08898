/*
 * Shows three child pages in a pager with a tab bar whose underline follows the selected page, and
 * loads and saves the two shared vibration lists kept on BaseApplication. When the view is
 * created, each list is read back from its serialized file, if that file exists, through a stream
 * that accepts only listed class-name prefixes. When the view is destroyed, both lists are written
 * to their files and then cleared, so the application copy lives only while this view exists. Tab
 * clicks and page swipes reach the same state through setCurrentItem and onPageSelected.
 */
package com.obvotix.ble.mydo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvotix.ble.mydo.AppConfig;
import com.obvotix.ble.mydo.BaseApplication;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.view.NoPreloadViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VibrateFragment extends Fragment implements View.OnClickListener {

    private TextView mTv1;
    private TextView mTv2;
    private TextView mTv3;
    private View mView1;
    private View mView2;
    private View mView3;
    private RelativeLayout mRel1;
    private RelativeLayout mRel2;
    private RelativeLayout mRel3;
    private NoPreloadViewPager mViewPage;
    /**
     * Backing list for the adapter; cleared before refilling so a recreated view does not add a
     * second set of pages.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private FragmentPagerAdapter mAdapter;
    public static final int TAB1 = 0;
    public static final int TAB2 = 1;
    public static final int TAB3 = 2;
    Fragment1 fragment1;
    Fragment2 fragment2;
    Fragment3 fragment3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.frag_vibrate, null);

        mTv1 = (TextView) view.findViewById(R.id.tab1);
        mTv2 = (TextView) view.findViewById(R.id.tab2);
        mTv3 = (TextView) view.findViewById(R.id.tab3);

        mView1 = view.findViewById(R.id.line1);
        mView2 = view.findViewById(R.id.line2);
        mView3 = view.findViewById(R.id.line3);

        mRel1 = (RelativeLayout) view.findViewById(R.id.Rel1);
        mRel2 = (RelativeLayout) view.findViewById(R.id.Rel2);
        mRel3 = (RelativeLayout) view.findViewById(R.id.Rel3);

        mViewPage = (NoPreloadViewPager) view.findViewById(R.id.viewpager);

        // Each tab stores its page index as its tag, which onClick unboxes to choose the page.
        mRel1.setTag(TAB1);
        mRel2.setTag(TAB2);
        mRel3.setTag(TAB3);


        mRel1.setOnClickListener(this);
        mRel2.setOnClickListener(this);
        mRel3.setOnClickListener(this);

        fragment1 = new Fragment1();
        fragment2 = new Fragment2();
        fragment3 = new Fragment3();

        mFragments.clear();
        mFragments.add(fragment1);
        mFragments.add(fragment2);
        mFragments.add(fragment3);


        // The adapter uses the child fragment manager, so the three pages are nested inside this
        // fragment.
        mAdapter = new FragmentPagerAdapter(this.getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };

        mViewPage.setOffscreenPageLimit(0);
        mViewPage.setAdapter(mAdapter);
        mViewPage.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // The underline follows the selected page whether the change came from a swipe or
                // a tab click.
                setBtn(position);
            }
        });
        mViewPage.setCurrentItem(0);

        // Loaded after the pager is set up; a missing file leaves the current list on
        // BaseApplication unchanged.
        readVibs();

        return view;
    }

    /**
     * Reads vib1.txt and vib2.txt from the head folder in two separate try blocks, so a bad or
     * unreadable first file does not stop the second from loading; failures are printed and
     * ignored.
     */
    private void readVibs() {

        try {

            File file = new File(AppConfig.getHeadFolderPath() + "/vib1.txt");
            if (file.exists()) {
                FileInputStream input = new FileInputStream(file);
                ObjectInputStream oinput = openVibStream(input);
                BaseApplication.getInstance().vibInfos1 = (List) oinput.readObject();
                oinput.close();
                input.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            File file = new File(AppConfig.getHeadFolderPath() + "/vib2.txt");
            if (file.exists()) {
                FileInputStream input = new FileInputStream(file);
                ObjectInputStream oinput = openVibStream(input);
                BaseApplication.getInstance().vibInfos2 = (List) oinput.readObject();
                oinput.close();
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Class filter for reading saved lists. Leading '[' marks are counted first: a one-letter
     * primitive array such as "[I" (one '[' plus one letter) is resolved as is. An object array
     * such as "[[Ljava.util.ArrayList;" has two marks stripped along with the L and ';', leaving
     * java.util.ArrayList. The remaining name must start with java.lang., java.util. or the app's
     * own package, or reading fails with InvalidClassException.
     */
    private ObjectInputStream openVibStream(FileInputStream input) throws IOException {
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                int i = 0;
                while (i < name.length() && name.charAt(i) == '[') {
                    i++;
                }
                if (i > 0 && name.length() == i + 1) {
                    return super.resolveClass(desc);
                }
                if (i > 0 && name.startsWith("L", i) && name.endsWith(";")) {
                    name = name.substring(i + 1, name.length() - 1);
                }
                if (!name.startsWith("java.lang.") && !name.startsWith("java.util.")
                        && !name.startsWith("com.obvotix.ble.mydo.")) {
                    throw new InvalidClassException(name, "class not allowed");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public void onClick(View view) {

        // The tag set in onCreateView is an Integer, so this cast unboxes it to the page index.
        int position = (int) view.getTag();
        mViewPage.setCurrentItem(position);
    }

    /**
     * Positions other than the three tab constants leave the underlines unchanged.
     */
    private void setBtn(int position) {

        if (position == TAB1) {
            mView1.setVisibility(View.VISIBLE);
            mView2.setVisibility(View.INVISIBLE);
            mView3.setVisibility(View.INVISIBLE);

        } else if (position == TAB2) {
            mView2.setVisibility(View.VISIBLE);
            mView1.setVisibility(View.INVISIBLE);
            mView3.setVisibility(View.INVISIBLE);

        } else if (position == TAB3) {
            mView3.setVisibility(View.VISIBLE);
            mView1.setVisibility(View.INVISIBLE);
            mView2.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each list is written over its file in a separate try, so a failure on vib1.txt does not
        // stop vib2.txt from being saved.
        try {

            File file = new File(AppConfig.getHeadFolderPath() + "/vib1.txt");
            FileOutputStream output = new FileOutputStream(file);
            ObjectOutputStream objOutput = new ObjectOutputStream(output);
            objOutput.writeObject(BaseApplication.getInstance().vibInfos1);
            objOutput.flush();
            objOutput.close();
            output.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            File file = new File(AppConfig.getHeadFolderPath() + "/vib2.txt");
            FileOutputStream output = new FileOutputStream(file);
            ObjectOutputStream objOutput = new ObjectOutputStream(output);
            objOutput.writeObject(BaseApplication.getInstance().vibInfos2);
            objOutput.flush();
            objOutput.close();
            output.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared only after both writes, so the saved files keep the entries that the in-memory
        // lists drop here.
        BaseApplication.getInstance().vibInfos1.clear();
        BaseApplication.getInstance().vibInfos2.clear();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {

            // Each page is removed in its own transaction, last page first; any exception is
            // printed and ignored.
            getFragmentManager().beginTransaction().remove(fragment3).commit();
            getFragmentManager().beginTransaction().remove(fragment2).commit();
            getFragmentManager().beginTransaction().remove(fragment1).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
