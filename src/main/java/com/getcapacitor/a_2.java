/*
 * Lets one Runnable class carry unrelated deferred tasks: a kind plus four untyped arguments,
 * which run() casts case by case. Cases 0, 7 and 8 are written inline. Case 0 calls callHandler.a
 * and may store the call in target's w map, and case 7 shows a splash overlay and fades it in.
 * Case 8 cancels a work id on each scheduler and schedules again only when a blocking query
 * returns false. The other cases forward the arguments to static methods elsewhere, in each
 * target's own parameter order.
 */
package com.getcapacitor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.work.impl.WorkDatabase;

import com.getcapacitor.plugin.SystemBars;
import com.my.tracker.obfuscated.a1_2;
import com.my.tracker.obfuscated.a2_2;
import com.my.tracker.obfuscated.c3_2;
import com.my.tracker.obfuscated.f3_2;
import com.my.tracker.obfuscated.p2_2;
import com.my.tracker.obfuscated.q0_2;
import com.my.tracker.obfuscated.u2_2;
import com.my.tracker.personalize.PersonalizeApiClient;
import com.my.tracker.personalize.PersonalizeRequest;
import com.my.tracker.personalize.PersonalizeResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.BaseActivity;
import logging.LocaleEntry;
import ru.norreno.chat.NativeBridgePlugin;
import scheduling.WorkScheduler;
import scheduling.WorkSchedulers;
import settings.WorkSettings;
import splash.ShowOptions;
import splash.SplashAnimationListener;
import splash.SplashConfig;
import splash.SplashController;
import splash.SystemUiTask;
import support.Helpers;
import workspec.QueryBlock;
import workspec.WorkSpecQueries;
import workspec.WorkSpecRef;

// Runs one of several tasks, chosen by the kind given at construction.
public final class a_2 implements Runnable {
	/**
	 * Values 0 to 8 pick a case; anything else, including the 9 set by the NativeBridgePlugin
	 * constructor, reaches default.
	 */
	public final int kind;
    public final Object target;
    public final Object first;
	public final Object third;
	public final Object second;

	/**
	 * run() casts target, first, second and third to the types its branch for this kind expects.
	 * A mismatched kind or argument fails with ClassCastException.
	 */
	public a_2(Object target, Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.target = target;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Uses the same field mapping as the constructor above, with a String taking the second
	 * position and stored in second.
	 */
	public a_2(Object target, String second, Object first, Object third, int kind) {
		this.kind = kind;
		this.target = target;
		this.second = second;
		this.first = first;
		this.third = third;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				final e_2 uploader = (e_2) target;
				f0_2 callHandler = (f0_2) first;
				String method = (String) second;
				d0_2 currentCall = (d0_2) third;

				try {
					// a runs before the f check, so the check sees any change a made; the call is
					// stored in w, keyed by its c field, only when f is true.
					callHandler.a(currentCall, method);

					if (currentCall.f) {
						uploader.w.put(currentCall.c, currentCall);
					}
				} catch (g0_2 | s_2 ex) {
					LocaleEntry.error("Unable to execute plugin method", ex);
				} catch (Exception ex) {
					LocaleEntry.error("Serious error executing plugin", ex);
					throw new RuntimeException(ex);
				}

				break;
			case 1:
				// The static targets take the fields in their own order: here second comes before
				// first, and case 5 passes third before second.
				SystemBars.h((SystemBars) target, (String) second, (String) first, (d0_2) third);
				break;
			case 2:
				a1_2.b((Context) target, (c3_2) first, (com.my.tracker.obfuscated.i0_2) second, (a2_2) third);
				break;
			case 3:
				p2_2.a((p2_2) target, (u2_2) first, (Boolean) second, (f3_2) third);
				break;
			case 4:
				q0_2.b((ArrayList) target, (String) second, (q0_2.b_2) first, (Context) third);
				break;
			case 5:
				PersonalizeApiClient.a((PersonalizeApiClient) target, (PersonalizeApiClient.OnCompleteListener) first, (PersonalizeRequest) third, (String) second);
				break;
			case 6:
				PersonalizeApiClient.c((PersonalizeApiClient) target, (PersonalizeApiClient.OnCompleteListener) first, (PersonalizeRequest) second, (PersonalizeResponse) third);
				break;
			case 7:
				final SplashController helper = (SplashController) target;
				BaseActivity activity = (BaseActivity) first;
				ShowOptions config = (ShowOptions) second;
				SplashAnimationListener animatorListenerAdapter = (SplashAnimationListener) third;
				// Display flags come from the controller's splashConfig, and the fade duration
				// comes from config.
				SplashConfig savedValues = helper.splashConfig;
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				// The splash is centred in the window.
				params.gravity = Gravity.CENTER;
				// The splash window copies the activity window's current flags.
				params.flags = activity.getWindow().getAttributes().flags;
				params.format = PixelFormat.TRANSLUCENT;

				try {
					// If the window manager rejects the view, the case ends here without fading,
					// touching the indicator or attaching the listener.
					helper.windowManager.addView(helper.splashView, params);
				} catch (IllegalStateException | IllegalArgumentException e) {
					LocaleEntry.log("Could not add splash view");
					break;
				}

				// immersive wins over fullScreen. From API 30 the change runs as a SystemUiTask on
				// the UI thread, given 0 in this branch and 1 in the next, while older versions
				// set the deprecated visibility flags.
				if (savedValues.immersive) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						activity.runOnUiThread(new SystemUiTask(helper, activity, 0));
					} else {
						//noinspection deprecation
						helper.splashView.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						);
					}
				} else if (savedValues.fullScreen) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						activity.runOnUiThread(new SystemUiTask(helper, activity, 1));
					} else {
						//noinspection deprecation
						helper.splashView.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_FULLSCREEN
						);
					}
				}

				// Alpha starts at 0 so the fade goes from transparent to opaque over
				// fadeInDuration, reporting to animatorListenerAdapter.
				helper.splashView.setAlpha(0f);
				helper.splashView.animate()
					.alpha(1f)
					.setInterpolator(new LinearInterpolator())
					.setDuration(config.fadeInDuration.intValue())
					.setListener(animatorListenerAdapter)
					.start();
				helper.splashView.setVisibility(View.VISIBLE);

				if (helper.indicatorView != null) {
					helper.indicatorView.setVisibility(View.INVISIBLE);
					// Removing an attached indicator first lets it be added again; the same
					// params, now WRAP_CONTENT in both directions, keep it centred.
					if (helper.indicatorView.getParent() != null) {
						helper.windowManager.removeView(helper.indicatorView);
					}
					params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
					params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
					helper.windowManager.addView(helper.indicatorView, params);

					// Without showIndicator the indicator is added but stays INVISIBLE.
					if (savedValues.showIndicator) {
						helper.indicatorView.setAlpha(0f);
						helper.indicatorView.animate().alpha(1f).setInterpolator(new LinearInterpolator()).setDuration(config.fadeInDuration.intValue()).start();
						helper.indicatorView.setVisibility(View.VISIBLE);
					}
				}

				break;
			case 8:
				WorkDatabase t = (WorkDatabase) target;
				WorkSpecRef prerequisite = (WorkSpecRef) first;
				List idAndProgressList = (List) second;
				WorkSettings updateWork = (WorkSettings) third;

				WorkSpecQueries workSpecDao = t.w();

				String workSpecId = prerequisite.id;
				// The Boolean from this blocking query gates the rest: true leaves every scheduler
				// and the work untouched.
				boolean hasUnfinishedDependents = (Boolean) Helpers.performBlocking(
					workSpecDao.database,
					true,
					false,
					new QueryBlock(workSpecId, 12)
				);

				if (!hasUnfinishedDependents) {
					// Every scheduler cancels the id before WorkSchedulers.schedule receives the
					// same list.
					Iterator schedulers = idAndProgressList.iterator();
					while (schedulers.hasNext()) {
						((WorkScheduler) schedulers.next()).cancel(prerequisite.id);
					}

					WorkSchedulers.schedule(updateWork, t, idAndProgressList);
				}

				break;
			default:
				// The Handler stored in first is passed last.
				NativeBridgePlugin.forwardSetCallAudioDevice((NativeBridgePlugin) target, (String) second, (d0_2) third, (Handler) first);
				break;
		}
	}

	/**
	 * Sets kind 9, which run() sends to default.
	 */
	public a_2(NativeBridgePlugin target, String second, d0_2 third, Handler first) {
		kind = 9;
		this.target = target;
		this.second = second;
		this.third = third;
		this.first = first;
	}

	/**
	 * Sets kind 5. The String is stored in second, matching the cast in case 5.
	 */
	public a_2(PersonalizeApiClient target, PersonalizeApiClient.OnCompleteListener first, PersonalizeRequest third, String second) {
		kind = 5;
		this.target = target;
		this.first = first;
		this.third = third;
		this.second = second;
	}
}
