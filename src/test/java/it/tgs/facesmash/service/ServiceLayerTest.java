/*
 * Drives the app's remote services end to end against the stub FaceSmashServer, which setUp starts
 * and tearDown stops around each test. Most tests call execute() synchronously and check the
 * returned Response: code 0 is expected on success, and failures come back as codes, most of them
 * named by constants on the services. Several tests also check the local state the calls leave
 * behind, through BusinessFacade, UserManager or the DAOs. TestApp.register creates accounts, and
 * TestApp.logIn switches the session user before calls that must come from a given account. The
 * run helper instead starts a service asynchronously with a listener, for paths that report only
 * through callbacks.
 */
package it.tgs.facesmash.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
import it.tgs.facesmash.bean.Comment;
import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.ModelDAO;
import it.tgs.facesmash.model.ModelEntity;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service layer's jobs against the replacement server, through the app's own services.
 */
@RunWith(TestRunner.class)
public class ServiceLayerTest {

    private FaceSmashServer server;
    private Context context;

    @Before
    public void setUp() throws Throwable {
        // The returned handle lets tests change the server's state (expired emails, revoked
        // tokens, catalogue edits) and read what it received.
        server = TestApp.startServer();
        context = TestApp.context();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerThenLogIn() throws Throwable {
        // A three-byte temp file serves as the profile picture; its content is never checked.
        File picture = File.createTempFile("picture", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        User registered = new RegisterUserService(context, "mario", "secret1", "mario@example.com")
                .setPicture(picture).setBirthDate("1990-01-31").setCountry("IT").setPreferredLocale("it")
                .execute().data;
        assertEquals("mario", registered.getUserName());
        assertEquals("it", registered.getLocaleCode());
        // The image URL is expected to point at the server's profile-picture endpoint for the new
        // id.
        assertTrue(registered.getImageUrl().contains("getProfilePicture?userId=" + registered.getId()));

        RemoteService.Response<User> login = new LoginUserService(context, "mario", "secret1").execute();
        assertEquals(Integer.valueOf(0), login.code);
        assertEquals(registered.getId(), login.data.getId());
        assertEquals("1990-01-31", login.data.getBirthDate());

        // A wrong password still yields a response, with code 1001, rather than an exception.
        assertEquals(Integer.valueOf(1001), new LoginUserService(context, "mario", "wrong1").execute().code);
        // After the server marks the email expired, even the correct password fails with
        // EMAIL_EXPIRED_CODE.
        server.expireEmail("mario");
        assertEquals(Integer.valueOf(LoginUserService.EMAIL_EXPIRED_CODE), new LoginUserService(context, "mario", "secret1").execute().code);

        // Duplicate username and duplicate email give different codes, an address without "@"
        // gives INVALID_EMAIL and the three-letter "abc" gives INVALID_PASSWORD, while "secret1"
        // is accepted.
        assertEquals(Integer.valueOf(RegisterUserService.USER_ALREADY_REGISTERED),
                new RegisterUserService(context, "mario", "secret1", "other@example.com").execute().code);
        assertEquals(Integer.valueOf(RegisterUserService.EMAIL_ALREADY_IN_USE),
                new RegisterUserService(context, "luigi", "secret1", "mario@example.com").execute().code);
        assertEquals(Integer.valueOf(RegisterUserService.INVALID_EMAIL),
                new RegisterUserService(context, "luigi", "secret1", "luigi").execute().code);
        assertEquals(Integer.valueOf(RegisterUserService.INVALID_PASSWORD),
                new RegisterUserService(context, "luigi", "abc", "luigi@example.com").execute().code);

        // A non-ASCII username must round-trip through the request and response unchanged.
        assertEquals("zoë", new RegisterUserService(context, "zoë", "secret1", "zoe@example.com").execute().data.getUserName());

        assertEquals(Integer.valueOf(0), new ResetPasswordService(context, "mario").execute().code);
        // The server records the username of each reset request it receives.
        assertEquals("[mario]", server.getPasswordResets().toString());
    }

    @Test
    public void aTokenIsRefreshedAfterInvalidSession() throws Throwable {
        User user = TestApp.register("mario");
        // The first call succeeds with the current token; "before" counts the token requests made
        // so far.
        assertEquals(Integer.valueOf(0), new GetAllFollowForUser(context, user.getId()).execute().code);
        int before = server.getTokenRequests();

        // Once the server revokes tokens, the next call must fetch exactly one new token and still
        // end with code 0.
        server.revokeTokens();
        RemoteService.Response<GetAllFollowForUser.FollowResponse> response = new GetAllFollowForUser(context, user.getId()).execute();
        assertEquals(Integer.valueOf(0), response.code);
        assertEquals(before + 1, server.getTokenRequests());
    }

    @Test
    public void timelines() throws Throwable {
        User anna = TestApp.register("anna");
        upload(anna, "anna's video");
        User bruno = TestApp.register("bruno");
        upload(bruno, "bruno's video");
        new FollowUserService(context, bruno.getId(), anna.getId(), true).execute();
        // Bruno now follows anna and has resmashed her video under the title "again", so three
        // entries exist: two uploads and one resmash.
        new ResmashVideoService(context, bruno.getId(), videoOf(anna), true).setTitle("again").execute();

        assertEquals(3, new GetWorldVideoListService(context, bruno.getId(), null).execute().data.length);

        // The following list holds only anna's own upload, not bruno's resmash of it.
        VideoEntity[] following = new GetFollowingVideoListService(context, bruno.getId()).execute().data;
        assertEquals(1, following.length);
        assertEquals("anna's video", following[0].getTitle());

        // Bruno's own list has the resmash first, then his upload, and the resmash carries bruno
        // as resmashedByUserId.
        VideoEntity[] own = new GetUserVideoListService(context, bruno.getId()).execute().data;
        assertEquals(2, own.length);
        assertEquals("again", own[0].getTitle());
        assertEquals(bruno.getId().longValue(), own[0].getResmashedByUserId());
        // These checks expect the list and follow calls to have left their results in local
        // storage and in UserManager.
        assertEquals(2, BusinessFacade.getVideoFromOwnerId(context, bruno.getId()).length);
        assertTrue(UserManager.getInstance(context).isFollowing(anna.getId()));
        assertEquals(1, UserManager.getInstance(context).getSmashesCount());

        VideoEntity[] other = new GetOtherUserVideoListService(context, bruno.getId(), anna.getId()).execute().data;
        assertEquals(1, other.length);
        assertEquals(anna.getId().longValue(), other[0].getUserId());
        // A null caller asking for unknown owner 999 gets NO_DATA_FOUND_CODE instead of an empty
        // array.
        assertEquals(Integer.valueOf(RemoteService.NO_DATA_FOUND_CODE),
                new GetOtherUserVideoListService(context, null, 999).execute().code);
    }

    @Test
    public void commentsAreAddedListedAndDeletedByTheirOwner() throws Throwable {
        User anna = TestApp.register("anna");
        long video = upload(anna, "video");
        User bruno = TestApp.register("bruno");
        Comment comment = new CommentVideoService(context, video, bruno.getId(), "nice!").execute().data;
        assertEquals("nice!", comment.getContent());

        Comment[] list = new GetVideoCommentListService(context, video).execute().data;
        assertEquals(1, list.length);
        // Each listed comment carries the commenter's username.
        assertEquals("bruno", list[0].getUsername());

        // Anna's comment is posted from her own session, then the session goes back to bruno, so
        // the delete below is tried by someone who does not own it.
        TestApp.logIn(anna);
        Comment own = new CommentVideoService(context, video, anna.getId(), "thanks").execute().data;
        TestApp.logIn(bruno);
        assertEquals(Integer.valueOf(DeleteCommentService.WRONG_OWNER),
                new DeleteCommentService(context, own.getCommentId(), bruno.getId()).execute().code);
        // Deleting his own comment succeeds, leaving anna's as the only one.
        assertTrue(new DeleteCommentService(context, comment.getCommentId(), bruno.getId()).execute().data.isDeleted());
        assertEquals(1, new GetVideoCommentListService(context, video).execute().data.length);
    }

    @Test
    public void likeResmashAndDelete() throws Throwable {
        User anna = TestApp.register("anna");
        long video = upload(anna, "video");
        User bruno = TestApp.register("bruno");

        new LikeVideoService(context, bruno.getId(), video, true).execute();
        assertEquals(Integer.valueOf(0), new ResmashVideoService(context, bruno.getId(), video, true).execute().code);

        // The world list, seen by bruno, reports the like and the resmash on anna's video, with
        // likedByMe set for him.
        VideoEntity seen = new GetWorldVideoListService(context, bruno.getId(), null).execute().data[0];
        assertEquals(1, seen.getLikeTotal());
        assertTrue(seen.isLikedByMe());
        assertEquals(1, seen.getResmashTotal());

        // The resmash is undone and anna deletes the video from her own session; after that her
        // world list must be empty.
        new ResmashVideoService(context, bruno.getId(), video, false).execute();
        TestApp.logIn(anna);
        assertEquals(Integer.valueOf(0), new DeleteUserVideoService(context, anna.getId()).setVideoId(video).execute().code);
        assertEquals(0, new GetWorldVideoListService(context, anna.getId(), null).execute().data.length);
    }

    @Test
    public void followListsAndSearch() throws Throwable {
        User anna = TestApp.register("anna");
        User annalisa = TestApp.register("annalisa");
        User bruno = TestApp.register("bruno");
        new FollowUserService(context, bruno.getId(), anna.getId(), true).execute();
        new FollowUserService(context, bruno.getId(), annalisa.getId(), true).execute();
        // Following and then unfollowing annalisa leaves anna as bruno's only followed user.
        new FollowUserService(context, bruno.getId(), annalisa.getId(), false).execute();

        GetAllFollowForUser.FollowResponse lists = new GetAllFollowForUser(context, bruno.getId()).execute().data;
        assertEquals(1, lists.following.length);
        assertEquals("anna", lists.following[0].getUsername());
        assertEquals(0, lists.followers.length);
        assertEquals(1, UserManager.getInstance(context).getFollowingCount());

        // Seen from anna's session, bruno appears among her followers.
        TestApp.logIn(anna);
        lists = new GetAllFollowForUser(context, anna.getId()).execute().data;
        assertEquals(bruno.getId().longValue(), lists.followers[0].getUserId());

        // "ANNA" matches "annalisa" regardless of case, and anna herself, the searcher, is not
        // among the results.
        Follower[] found = new SearchUserService(context, anna.getId(), "ANNA", 100).execute().data;
        assertEquals(1, found.length);
        assertEquals("annalisa", found[0].getUsername());
        assertEquals(Integer.valueOf(RemoteService.NO_DATA_FOUND_CODE),
                new SearchUserService(context, anna.getId(), "zorro", 100).execute().code);
    }

    @Test
    public void theCatalogueIsSyncedOnlyWhenNewer() throws Throwable {
        // Loading masks and accessories with categories fills the local model and category tables
        // from the server catalogue; the counts and ids below come from the stub's data.
        new GetMaskListService(context).setWithCategories(true).execute();
        new GetAccessoryListService(context).setWithCategories(true).execute();
        ModelDAO models = (ModelDAO) DatabaseHelper.getDAO(ModelEntity.class, context);
        assertEquals(5, BusinessFacade.getMasks(context).length);
        assertEquals(1, BusinessFacade.getAccessoriesByCategory(context, 50).length);
        assertEquals(1, BusinessFacade.getEffects(context, 444).length);
        assertNotNull(BusinessFacade.getCategoryById(0, context));

        // A local rename of model 445 survives the next sync, which fits the test's name: the
        // server copy is not newer.
        ModelEntity local = models.getById(445);
        local.setModelName("renamed here");
        models.update(local);
        new GetMaskListService(context).setWithCategories(true).execute();
        assertEquals("renamed here", models.getById(445).getModelName());

        // After the server deletes model 102, the next sync removes it locally, and model 445
        // again has the server's name.
        server.getCatalogue().deleteModel(102);
        new GetMaskListService(context).setWithCategories(true).execute();
        assertFalse(models.exists(102));
        assertEquals("Green face", models.getById(445).getModelName());
        assertEquals(CategoryEntity.Type.ACCESSORY, ((CategoryEntity) DatabaseHelper.getDAO(CategoryEntity.class, context).getById(50)).getType());
    }

    @Test
    public void errorPathsReachTheListener() throws Throwable {
        User anna = TestApp.register("anna");
        long video = upload(anna, "video");
        List<String> calls = new ArrayList<>();
        // A video with no comments ends in onFail with code 6001 and an empty array.
        run(new GetVideoCommentListService(context, video), calls);
        // Once the video is deleted physically, commenting on it ends in onFail with code 1001 and
        // null data.
        new DeleteUserVideoService(context, anna.getId()).setVideoId(video).setPhysically(true).execute();
        run(new CommentVideoService(context, video, anna.getId(), "x"), calls);
        // With the shadow network set to disconnected, the async path calls onError with
        // InternetConnectionNotAvailable, while a synchronous execute throws it.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        run(new GetVideoCommentListService(context, video), calls);
        assertArrayEquals(new String[]{"fail 6001 []", "fail 1001 null", "error InternetConnectionNotAvailable"}, calls.toArray());
        try {
            new GetWorldVideoListService(context, -1, null).execute();
            fail();
        } catch (InternetConnectionNotAvailable expected) {
        }
    }

    /** Starts the service as the screens do, and waits for its callback on the main thread. */
    @SuppressWarnings("unchecked")
    private static void run(RemoteService service, final List<String> calls) throws InterruptedException {
        // "before" lets the wait below stop on the first callback this call adds.
        final int before = calls.size();
        service.setListener(new RemoteService.Listener<Object>() {
            @Override
            public void onSuccess(String controller, String name, RemoteService.Response<Object> response) {
                calls.add("success " + response.code);
            }

            @Override
            public void onFail(String controller, String name, RemoteService.Response<Object> response) {
                Object data = response.data;
                // Arrays go through Arrays.toString, so an empty array prints as "[]" and null as
                // "null", matching the expected strings.
                calls.add("fail " + response.code + " " + (data instanceof Object[] ? java.util.Arrays.toString((Object[]) data) : data));
            }

            @Override
            public void onError(String controller, String name, Throwable throwable) {
                calls.add("error " + throwable.getClass().getSimpleName());
            }
        });
        service.start();
        // Idles the main looper so posted callbacks run, for at most 250 rounds of 20 ms (about 5
        // seconds); on timeout it returns quietly and the caller's assertion fails instead.
        for (int i = 0; i < 250 && calls.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Uploads a four-byte file as the owner's session user and returns the id from videoOf.
     */
    private long upload(User owner, String title) throws Throwable {
        File video = File.createTempFile("video", ".mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[]{0, 0, 0, 24});
        out.close();
        TestApp.logIn(owner);
        assertEquals(Integer.valueOf(0), new UploadVideoService(context, owner.getId(), "en", title, "#tag", video, null, null).execute().code);
        return videoOf(owner);
    }

    private long videoOf(User owner) throws Throwable {
        // Asks for the owner's list as the owner and takes the first entry, so with several videos
        // the id depends on the server's order.
        return new GetOtherUserVideoListService(context, owner.getId(), owner.getId()).execute().data[0].get_id();
    }
}
