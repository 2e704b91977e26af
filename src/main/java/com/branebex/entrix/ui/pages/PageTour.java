/*
 * Runs a four-slide introduction in a ViewPager with a dot indicator; the first three slides only
 * style their texts, and the fourth is a contact form. onEnterPage builds the pager and indicator
 * and restores the slide index from the incoming PageContext. The page-change listener keeps
 * pagerPosition current, and onLeavePage hands it back out so the same slide reappears on return.
 * The form slide validates its fields and posts them through the app's data manager, and its terms
 * link sets fromLink so the page is cached while the legal page is shown.
 */
package com.branebex.entrix.ui.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.MainActivity;
import com.branebex.entrix.R;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.ui.UIUtils;
import com.sinergia.pageengine.Page;
import com.sinergia.pageengine.PageContext;
import com.viewpagerindicator.CirclePageIndicator;

public class PageTour extends PageMenu {


    @Override
    public Page.PageFactory getPageFactory() {
        return new Page.PageFactory() {
            @Override
            public Page newPage() {
                return new PageTour();
            }
        };
    }

    CustomPagerAdapter adapter;
    ViewPager pager;
    CirclePageIndicator pageIndicator;
    /**
     * Index of the visible slide, 0 to 3. It is read on entry from the pagerPosition param (0 if
     * absent), updated on each selection, and written back out in onLeavePage.
     */
    int pagerPosition;
    /**
     * Set only by the terms link in Slide4 and consumed once by onLeavePage, which then sets
     * cachePage.
     */
    private boolean fromLink = false;

    @Override
    public void onEnterPage(PageContext extra) {
        pagerPosition = extra.intParamByName("pagerPosition", 0);

        // The pager and the indicator are created in code and both added to contentView. The pager
        // fills it, and the indicator is aligned to the bottom, 10dp up, on top of the pager.
        pager = new ViewPager(getContext());
        adapter = new CustomPagerAdapter(getContext());
        pager.setAdapter(adapter);
        RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        pagerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pagerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentView.addView(pager, pagerLayoutParams);
        pageIndicator = new CirclePageIndicator(getContext());
        pageIndicator.setViewPager(pager);
        // The radius is in pixels, so dp values are scaled by density: 4dp at density 2.0 gives 8
        // px for both plain and selected dots.
        float density = Entrix.theApp.getResources().getDisplayMetrics().density;
        pageIndicator.setBackgroundColor(Color.TRANSPARENT);
        pageIndicator.setRadius(4 * density);
        pageIndicator.setOnRadius(4 * density);
        pageIndicator.setPageColor(0xff00ff00);
        pageIndicator.setFillColor(0xff7039ff);
        pageIndicator.setPadding(0, MainActivity.getPixelsFromDps(5), 0, MainActivity.getPixelsFromDps(5));
        RelativeLayout.LayoutParams pageIndicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageIndicatorLayoutParams.bottomMargin = MainActivity.getPixelsFromDps(10);
        pageIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageIndicatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentView.addView(pageIndicator, pageIndicatorLayoutParams);
        // The indicator, bound to the pager by setViewPager above, passes selection events on to
        // this listener.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerPosition = position;
                Log.d("ENTRIX", "Pager position: "+pagerPosition);
                // 3 is Slide4's index, the last of the adapter's four positions.
                if (position==3) {
                    // La ultima slide es la del formulario, ocultar page indicator para poder tapar y usar el teclado sin problemas
                    pageIndicator.setVisibility(View.INVISIBLE);
                } else {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Set after the indicator is attached and its listener is registered, and without
        // animation, so returning shows the saved slide directly, the form slide without the dots.
        if (pagerPosition > 0) pager.setCurrentItem(pagerPosition, false);

    }


    /**
     * Base for the slides: it inflates a layout against the pager container without attaching it,
     * leaving the adapter to add the view.
     */
    private class Slide {

        protected ViewGroup view;

        public Slide(ViewGroup container, int layoutRes) {
            view = (ViewGroup)Entrix.theApp.getLayoutInflater().inflate(layoutRes, container, false);
        }

        public ViewGroup getView() {
            return view;
        }

    }

    /**
     * Slides 1 to 3 differ only in their layout and in the ids of their title and body texts,
     * which get the bold and regular typefaces.
     */
    private class Slide1 extends Slide {
        public Slide1(ViewGroup container) {
            super(container, R.layout.page_portada_slide1);

            TextView t1 = (TextView)view.findViewById(R.id.t1);
            t1.setTypeface(Entrix.theApp.Futura_Bold);

            TextView t2 = (TextView)view.findViewById(R.id.t2);
            t2.setTypeface(Entrix.theApp.Futura_Regular);
        }
    }


    private class Slide2 extends Slide {
        public Slide2(ViewGroup container) {
            super(container, R.layout.page_portada_slide2);

            TextView t1 = (TextView)view.findViewById(R.id.t21);
            t1.setTypeface(Entrix.theApp.Futura_Bold);

            TextView t2 = (TextView)view.findViewById(R.id.t22);
            t2.setTypeface(Entrix.theApp.Futura_Regular);

        }
    }

    private class Slide3 extends Slide {
        public Slide3(ViewGroup container) {
            super(container, R.layout.page_portada_slide3);

            TextView t1 = (TextView)view.findViewById(R.id.t31);
            t1.setTypeface(Entrix.theApp.Futura_Bold);

            TextView t2 = (TextView)view.findViewById(R.id.t32);
            t2.setTypeface(Entrix.theApp.Futura_Regular);
        }
    }

    /**
     * Contact form slide. marketing is the consent flag and mcheck shows it as a tick or a blank;
     * each newly built Slide4 starts again with marketing true.
     */
    private class Slide4 extends Slide {

        private boolean marketing = true;
        private TextView mcheck;

        public Slide4(ViewGroup container) {
            super(container, R.layout.page_portada_slide4);

            TextView t1 = (TextView)view.findViewById(R.id.t41);
            t1.setTypeface(Entrix.theApp.Futura_Bold);
            ((TextView)view.findViewById(R.id.t42)).setTypeface(Entrix.theApp.Futura_Regular);
            ((TextView)view.findViewById(R.id.t44)).setTypeface(Entrix.theApp.Futura_Regular);
            ((TextView)view.findViewById(R.id.t45)).setTypeface(Entrix.theApp.Futura_Regular);
            ((TextView)view.findViewById(R.id.t46)).setTypeface(Entrix.theApp.Futura_Regular);
            ((TextView)view.findViewById(R.id.t47)).setTypeface(Entrix.theApp.Futura_Regular);
            ((TextView)view.findViewById(R.id.t48)).setTypeface(Entrix.theApp.Futura_Regular);
            ((TextView)view.findViewById(R.id.t49)).setTypeface(Entrix.theApp.Futura_Regular);
            Button go_to_begin = (Button)view.findViewById(R.id.go_to_begin);
            Button send = (Button)view.findViewById(R.id.send);
            go_to_begin.setTypeface(Entrix.theApp.Futura_Bold);
            send.setTypeface(Entrix.theApp.Futura_Bold);

            // Tapping anywhere on the slide background dismisses the keyboard.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Entrix.theApp.hideKeyboard();
                }
            });
            go_to_begin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Entrix.theApp.pages.goBack();
                }
            });
            mcheck = (TextView)view.findViewById(R.id.check_check_lopd);
            // Turns the consent label's HTML into clickable text. The privacy link opens an
            // external page in a browser activity, and the terms link jumps to the LEGAL page
            // inside the app.
            UIUtils.updateTextToHtml(view, R.id.check_label_lopd, new UIUtils.HtmlLinkClickListener() {
                @Override
                public void onLinkClicked(String url) {
                    Entrix.theApp.hideKeyboard();
                    if (url.equals("http://privacy")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parking-app.example/politica-privacidad-app.asp"));
                        Entrix.theApp.startActivity(intent);
                    } else if (url.equals("http://terms")) {
                        PageContext context = new PageContext();
                        // Set before the jump so that the onLeavePage that follows sets cachePage.
                        fromLink = true;
                        Entrix.theApp.pages.jumpToPage("LEGAL", context, 1, 2, false);
                    }
                }
            });

            // Draws the initial state, which is ticked because marketing starts true.
            if (marketing) mcheck.setText("✓");
            else mcheck.setText(" ");

            mcheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMarketing();
                }
            });
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fields t44 to t48 are required and t49 is optional. The empty check runs
                    // first, then the email check on t47, and each one shows a toast and returns
                    // before any request is made.
                    EditText et_t44 = ((EditText)view.findViewById(R.id.t44));
                    EditText et_t45 = ((EditText)view.findViewById(R.id.t45));
                    EditText et_t46 = ((EditText)view.findViewById(R.id.t46));
                    EditText et_t47 = ((EditText)view.findViewById(R.id.t47));
                    EditText et_t48 = ((EditText)view.findViewById(R.id.t48));
                    EditText et_t49 = ((EditText)view.findViewById(R.id.t49));
                    if (et_t44.getText().toString().isEmpty() || et_t45.getText().toString().isEmpty() || et_t46.getText().toString().isEmpty() ||
                            et_t47.getText().toString().isEmpty() || et_t48.getText().toString().isEmpty()) {
                        Toast.makeText(Entrix.theApp, Entrix.theApp.getString(R.string.intro_slider4_error_emptyfields), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check email correcto
                    if (!MainActivity.isEmailValid(et_t47.getText().toString())) {
                        Toast.makeText(Entrix.theApp, Entrix.theApp.getString(R.string.intro_slider4_error_novalidemail), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The argument order is not the field order: t48 is passed before the email
                    // from t47, and consent goes as "1" or "0".
                    Entrix.theApp.dataManager.FormContacto(et_t44.getText().toString(), et_t45.getText().toString(),
                            et_t46.getText().toString(), et_t48.getText().toString(), et_t47.getText().toString(),
                            et_t49.getText().toString(), marketing ? "1" : "0", new WSRESTDataManager.FormContactoListener() {
                        @Override
                        public void onSuccess(boolean exito) {
                            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.intro_slider4_success));
                            Entrix.theApp.pages.goBack();
                        }
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.d("ENTRIX", "ERROR "+errorCode+" "+errorMessage);
                            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.intro_slider4_error_server));
                        }
                    });
                }
            });

        }

        /**
         * Flips consent and redraws the box, so the value sent always matches the one shown.
         */
        private void toggleMarketing() {
            this.marketing = !this.marketing;
            if (marketing) mcheck.setText("✓");
            else mcheck.setText(" ");
        }

    }

    /**
     * Builds each slide on demand and returns its view as the page key, so isViewFromObject
     * compares identity and destroyItem removes that same view.
     */
    private class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Slide slide = null;
            // getCount limits positions to 0 to 3, and each of them has a case, so slide is set
            // before getView is called.
            switch (position) {
                case 0:
                    slide = new Slide1(collection);
                    break;
                case 1:
                    slide = new Slide2(collection);
                    break;
                case 2:
                    slide = new Slide3(collection);
                    break;
                case 3:
                    slide = new Slide4(collection);
                    break;
            }
            View layout = slide.getView();
            collection.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    }

    @Override
    public void onShowPage() {

    }

    @Override
    public PageContext onLeavePage(String newPageName) {
        // The current slide index always goes out, to be read back by onEnterPage on return.
        PageContext context = new PageContext().addParam("pagerPosition", pagerPosition);
        // Caching is requested only on the leave caused by the terms link; the flag is cleared so
        // later leaves do not cache.
        if (fromLink) {
            context.cachePage = true;
            fromLink = false;
        }
        return context;
    }

    @Override
    public void onActivityResume() {
        Entrix.theApp.getSharedPreferences(Entrix.USER_PREFERENCES, Context.MODE_PRIVATE).getString("phone", null);
    }

    private void updateSkin() {
        pager.setAdapter(adapter);
    }
}
