package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.fragments.GalleryPreview_Activity_Fragment;
import com.selbero.azimov.fragments.LxpGalleryPager_F;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.SubMenu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.About_Activity_Fragment;
import com.selbero.azimov.fragments.ChoosePostSource_Fragment;
import com.selbero.azimov.fragments.FrameYourPhoto_Fragment;
import com.selbero.azimov.fragments.GalleryUpload_Activity_Fragment;
import com.selbero.azimov.fragments.Interstitial_Image_Fragment;
import com.selbero.azimov.fragments.PickOverlay_Fragment;
import com.selbero.azimov.fragments.PostIntro_Fragment;
import com.selbero.azimov.fragments.RssFeed_Activity_Fragment;
import com.selbero.azimov.fragments.SharePostCard_Fragment;
import com.selbero.azimov.fragments.Slideshow_Activity_Fragment;
import com.selbero.azimov.fragments.WebView_Fragment;
import com.selbero.azimov.util.AurasmaUtil;
import com.selbero.instagram.view.InstagramPreview_Activity_Fragment;
import com.selbero.instagram.view.InstagramPreview_F;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * Photos, news and videos: the live gallery from the stand-in's rss_stories, photo upload,
 * photo frame, slideshow, Instagram, the absent Flickr/GroupMe/Aurasma modules, RSS news, YouTube, interstitials.
 */
public class MediaTest extends AppTestCase {

    @Test
    public void liveGalleryShowsTheStoriesAndOpensAPhoto() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/gallery_livexp");
        assertTrue(String.valueOf(shown), shown instanceof GalleryPreview_Activity_Fragment);
        final GridView grid = (GridView) shown.getView().findViewById(R.id.thumbsGridView);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
            }
        }));
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        settle();
        Fragment pager = activity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(pager), pager instanceof LxpGalleryPager_F);
        final ViewPager photos = (ViewPager) pager.getView().findViewById(R.id.gallery_pager);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos.getAdapter() != null && photos.getAdapter().getCount() == 2;
            }
        }));
        assertEquals(1, photos.getCurrentItem());
        Fragment photo = (Fragment) ((FragmentStatePagerAdapter) photos.getAdapter()).instantiateItem(photos, 1);
        TextView description = (TextView) photo.getView().findViewById(R.id.description);
        assertEquals("A full Main Hall", description.getText().toString());
    }

    private static final String STORIES = "http://127.0.0.1:" + PORT + "/api.php?method=rss_stories%26cid=azimov%26pid=azimov_demo%26type=default";

    @Test
    public void rssNewsListsTheFeedAndOpensAnItem() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment news = open(activity, "azimov://guide/rss_feed?rss_url=" + STORIES);
        assertTrue(String.valueOf(news), news instanceof RssFeed_Activity_Fragment);
        final ListView list = (ListView) news.getView().findViewById(android.R.id.list);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        }));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Workshop", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        settle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        Fragment page = activity.getFragmentBySide(Side.right);
        assertTrue(page + " " + web, web != null || page instanceof WebView_Fragment);
    }

    @Test
    public void interstitialImageSkipsToItsRedirect() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment ad = open(activity, "azimov://guide/about?interstitial_bg_url=http://127.0.0.1:" + PORT + "/ad.png");
        assertTrue(String.valueOf(ad), ad instanceof Interstitial_Image_Fragment);
        ad.getView().findViewById(R.id.tv_skip).performClick();
        settle();
        Fragment about = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(about), about instanceof About_Activity_Fragment);
    }

    @Test
    public void slideshowShowsEachSlideInOrder() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment slideshow = open(activity, "azimov://guide/gallery");
        assertTrue(String.valueOf(slideshow), slideshow instanceof Slideshow_Activity_Fragment);
        ViewPager pager = (ViewPager) slideshow.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            settle();
            Fragment slide = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals("Slideshow/slide_" + (i + 1) + ".png", slide.getArguments().getString("asset"));
            assertNotNull(((ImageView) slide.getView()).getDrawable());
        }
    }

    @Test
    public void instagramGalleryAsksForItsConfiguration() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment instagram = open(activity, "azimov://guide/gallery_instagram");
        assertTrue(String.valueOf(instagram), instagram instanceof InstagramPreview_Activity_Fragment);
        Fragment preview = instagram.getChildFragmentManager().findFragmentByTag("instagram_preview");
        assertTrue(String.valueOf(preview), preview instanceof InstagramPreview_F);
        String required = activity.getString(R.string.instagram_app_configuration_required);
        assertNotNull(AccountTest.findText(activity.getWindow().getDecorView(), required, TextView.class));
    }

    @Test
    public void absentModulesLeaveTheScreenAsItIs() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment before = activity.getFragmentBySide(Side.right);
        assertEquals(before, open(activity, "azimov://guide/gallery_flickr"));
        assertEquals(before, open(activity, "azimov://guide/groupme"));
        AurasmaUtil.launchAurasma(activity, "azimov");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void photoFrameCreatorTakesALibraryPhotoThroughAFrameToTheShareCard() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment intro = open(activity, "azimov://guide/photo_frame_creator");
        assertTrue(String.valueOf(intro), intro instanceof PostIntro_Fragment);
        AccountTest.findText(intro.getView(), "Start", Button.class).performClick();
        settle();
        Fragment source = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(source), source instanceof ChoosePostSource_Fragment);
        AccountTest.findText(source.getView(), "Choose from library", Button.class).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        final AssetManager assets = activity.getAssets();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return assets.open("Slideshow/slide_1.png");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        source.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photo));
        settle();
        Fragment frames = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(frames), frames instanceof PickOverlay_Fragment);
        Views.click(Views.withText(frames.getView(), "Frame 2"));
        settle();
        Fragment frame = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(frame), frame instanceof FrameYourPhoto_Fragment);
        frame.getView().findViewById(R.id.btn_save).performClick();
        settle();
        Fragment card = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(card), card instanceof SharePostCard_Fragment);
        assertNotNull(((ImageView) card.getView().findViewById(R.id.postcard_image)).getDrawable());
        ResolveInfo mail = new ResolveInfo();
        mail.nonLocalizedLabel = "Mail";
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), mail);
        ActionMenuItemView share = (ActionMenuItemView) Views.withText(activity.getWindow().getDecorView(), "Share");
        share.performClick();
        SubMenu apps = share.getItemData().getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        Intent send = waitForStartedActivity();
        assertEquals("com.example.mail", send.getComponent().getPackageName());
        File framed = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(framed.getPath(), framed.length() > 0);
    }

    @Test
    public void uploadSendsTheCameraPhotoToTheGallery() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment upload = open(activity, "azimov://guide/gallery_livexp_upload");
        assertTrue(String.valueOf(upload), upload instanceof GalleryUpload_Activity_Fragment);
        AccountTest.findText(upload.getView(), "Take a photo", Button.class).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        upload.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ((EditText) AccountTest.findText(upload.getView(), "", EditText.class)).setText("Main Hall");
        AccountTest.findText(upload.getView(), "Upload", Button.class).performClick();
        assertNotNull(waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return mServer.uploads().isEmpty() ? null : mServer.uploads();
            }
        }));
        assertTrue(mServer.uploads().get(0).contains("Main Hall"));
    }
}
