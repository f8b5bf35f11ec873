/*
 * Displays one of two help pages in a WebView, chosen by the type read from the fragment's
 * arguments. handleMessage stores that type in pageType, and onCreateView loads the
 * question-and-answer page only when pageType is "QA", so the type must be read before the view is
 * created or the policy page is shown. Link clicks stay inside the same WebView, and the menu is
 * emptied, leaving only the home button to go back.
 */
package com.galreno.toastic.general;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galreno.morningdj.R;
import com.galreno.toastic.widget.LogUtil;

public class WebPageFragment extends BaseFragment {
	
	WebView webView = null;
	String pageType;
	/**
	 * Returning true after loading the URL here keeps followed links in this WebView instead of
	 * handing them to another app.
	 */
	WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }


    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		this.setHasOptionsMenu(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		View view = inflater.inflate(R.layout.fragment_webview, container,
				false);

		webView = (WebView)view.findViewById(R.id.webview);
		webView.setWebViewClient(webViewClient);
		if (pageType != null && pageType.equals("QA")) {
			webView.loadUrl("http://docs.example/help/QA.html");
		} else {
			webView.loadUrl("http://docs.example/help/Policy.html");
		}

		return view;
		
	}
	
	@Override
	public void handleMessage() {
		LogUtil.info("fragmentFollow", "handleMessage");
		FragmentArgs msg = new FragmentArgs();
		// getArguments must be non-null here, or this call throws; a missing entry leaves pageType
		// unchanged.
		FragmentArgs args = (FragmentArgs) getArguments().getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
		if (args != null) {
			pageType = args.getType();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		
		// Clears every item the inherited menu added, so only the home button remains.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:

			getActivity().onBackPressed();
			break;
			
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

}
