/*
 * Attaches a left-side MenuDrawer to an activity and wires its menu entries to navigation.
 * setupMenu picks a static or sliding drawer and installs the content and menu layouts. It then
 * gives each menu TextView a listener that closes the drawer and calls a UIUtil navigation method.
 * Surgery-related entries also pass the Hospital tagged on HospitalScrollViewMaker's last default
 * view, so the target screen can start with that hospital. The returned drawer is the same one the
 * listeners close.
 */
package com.dordetix.surgerytracker.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dordetix.surgerytracker.core.R;
import com.dordetix.surgerytracker.core.db.Hospital;
import com.dordetix.surgerytracker.core.view.HospitalScrollViewMaker;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class MenuDrawerUtil {
	
	/**
	 * content and menu are layout resource ids, and the attached layouts must contain every
	 * menuDrawer id looked up below. A missing one makes findViewById return null, and the
	 * following setOnClickListener call then throws.
	 */
	public static MenuDrawer setupMenu(final Activity activity, int content, int menu) {

		//setup menu drawer
		MenuDrawer mMenuDrawer = null;

		// A static drawer stays beside the content with a fixed 250dp width. The else branch uses
		// a BEHIND drawer the user drags open, sized to 250dp only on tablets and otherwise left
		// at the library's default width.
		if(UIUtil.isShowStaticMenuDrawer(activity)) {

			mMenuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.STATIC, Position.LEFT);
			mMenuDrawer.setMenuSize(UIUtil.convertDiptoPix(activity, 250));

		} else {

			mMenuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_CONTENT);			
			if(UIUtil.isTablet(activity)) {
				// sets the size of the drawer when open
				mMenuDrawer.setMenuSize(UIUtil.convertDiptoPix(activity, 250));
			}

		}

		// Both layouts are set before any findViewById below, since the menu entries exist in the
		// activity's view hierarchy only once these layouts are attached.
		mMenuDrawer.setContentView(content);

		mMenuDrawer.setMenuView(menu);


		// mMenuDrawer is assigned in two branches, so it is not effectively final; the anonymous
		// listeners capture this final copy instead.
		final MenuDrawer mMenuDrawer2 = mMenuDrawer;

		//--------------------------------------------------------------
		//setup menu drawer options
		//--------------------------------------------------------------
		TextView menuDrawerHome = (TextView) activity.findViewById(R.id.menuDrawerHome);
		menuDrawerHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each listener closes the drawer first and then navigates.
				mMenuDrawer2.closeMenu();
				UIUtil.goToHome(activity);
			}
		});

		TextView menuDrawerAddHospital = (TextView) activity.findViewById(R.id.menuDrawerAddHospital);
		menuDrawerAddHospital.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				UIUtil.goToAddHospital(activity);
			}
		});

		TextView menuDrawerListHospital = (TextView) activity.findViewById(R.id.menuDrawerListHospital);
		menuDrawerListHospital.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				UIUtil.goToListHospital(activity);
			}
		});

		TextView menuDrawerAddSurgery = (TextView) activity.findViewById(R.id.menuDrawerAddSurgery);
		menuDrawerAddSurgery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				// Hospital stays null when no default hospital view has been recorded, and that
				// null is passed on as is. A view whose tag is not a Hospital would throw
				// ClassCastException at the cast.
				Hospital hospital = null;
				//check if we have an active view
				View defaultHospitalView = HospitalScrollViewMaker.getLastDefaultView();
				if (defaultHospitalView != null) {
					hospital = (Hospital) defaultHospitalView.getTag();
				}

				UIUtil.goToAddSurgery(activity, hospital, null);
			}
		});

		TextView menuDrawerAddSurgeryCam = (TextView) activity.findViewById(R.id.menuDrawerAddSurgeryCam);
		menuDrawerAddSurgeryCam.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				Hospital hospital = null;
				//check if we have an active view
				View defaultHospitalView = HospitalScrollViewMaker.getLastDefaultView();
				if (defaultHospitalView != null) {
					hospital = (Hospital) defaultHospitalView.getTag();
				}

				// Same hospital lookup as the add-surgery entry, handed to the camera variant.
				UIUtil.goToAddSurgeryCam(activity, hospital);
			}
		});

		TextView menuDrawerListSurgery = (TextView) activity.findViewById(R.id.menuDrawerListSurgery);
		menuDrawerListSurgery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				Hospital hospital = null;
				//check if we have an active view
				View defaultHospitalView = HospitalScrollViewMaker.getLastDefaultView();
				if (defaultHospitalView != null) {
					hospital = (Hospital) defaultHospitalView.getTag();
				}

				UIUtil.goToListSurgery(activity, hospital);
			}
		});

		TextView menuDrawerSearchSurgery = (TextView) activity.findViewById(R.id.menuDrawerSearchSurgery);
		menuDrawerSearchSurgery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				Hospital hospital = null;
				//check if we have an active view
				View defaultHospitalView = HospitalScrollViewMaker.getLastDefaultView();
				if(defaultHospitalView != null) {
					hospital = (Hospital) defaultHospitalView.getTag();
				}

				UIUtil.goToSearchSurgery(activity, hospital);
			}
		});


		TextView menuDrawerExportSurgery = (TextView) activity.findViewById(R.id.menuDrawerExportSurgery);
		menuDrawerExportSurgery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				Hospital hospital = null;
				//check if we have an active view
				View defaultHospitalView = HospitalScrollViewMaker.getLastDefaultView();
				if (defaultHospitalView != null) {
					hospital = (Hospital) defaultHospitalView.getTag();
				}

				UIUtil.goToExportSurgery(activity, hospital);
			}
		});

		TextView menuDrawerMisSurgery = (TextView) activity.findViewById(R.id.menuDrawerMisSurgery);
		menuDrawerMisSurgery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				Hospital hospital = null;
				//check if we have an active view
				View defaultHospitalView = HospitalScrollViewMaker.getLastDefaultView();
				if (defaultHospitalView != null) {
					hospital = (Hospital) defaultHospitalView.getTag();
				}

				// Every hospital-aware entry repeats this lookup at click time, so it sees
				// whichever default view is current when tapped, not the one current when the menu
				// was built.
				UIUtil.goToMisSurgery(activity, hospital);
			}
		});

		TextView menuDrawerViewAccount = (TextView) activity.findViewById(R.id.menuDrawerViewAccount);
		menuDrawerViewAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				// The account, feedback and about entries take no hospital.
				UIUtil.goToViewAccount(activity);
			}
		});

		TextView menuDrawerFeedback = (TextView) activity.findViewById(R.id.menuDrawerFeedback);
		menuDrawerFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				UIUtil.showFeedback(activity);
			}
		});

		TextView menuDrawerAbout = (TextView) activity.findViewById(R.id.menuDrawerAbout);
		menuDrawerAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuDrawer2.closeMenu();
				UIUtil.showAbout(activity);
			}
		});
		//--------------------------------------------------------------
		//end: setup menu drawer options
		//--------------------------------------------------------------

		return mMenuDrawer;
	}
}
