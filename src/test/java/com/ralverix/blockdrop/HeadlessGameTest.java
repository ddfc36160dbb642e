/*
 * Base for tests that run the real game on libGDX's headless backend. start builds a fresh game
 * with a spied ActionResolverDummy and mocked GL and Graphics, and onGame runs each test step on
 * the main loop thread and waits for it. Tests read GameScreen's private fields by reflection and
 * find stage buttons by their text, pressing them by calling their ClickListeners directly. touch
 * turns a block's world centre into screen pixels so GameScreen.touchDown gets it as a player's
 * touch. Each test begins with the block_drop preferences file deleted and the static shape and
 * game count reset.
 */
package com.ralverix.blockdrop;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ralverix.blockdrop.entities.Block;
import com.ralverix.blockdrop.helpers.ActionResolver;
import com.ralverix.blockdrop.helpers.ActionResolverDummy;
import com.ralverix.blockdrop.screens.GameScreen;
import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

/**
 * Runs BlockDropGame with ActionResolverDummy as the desktop launcher does, on the headless
 * backend with a mocked GL20 and an 810 x 1320 screen. Everything that touches the game runs on
 * the game's own thread through onGame.
 */
public abstract class HeadlessGameTest {
    protected ActionResolver actionResolver;
    protected HeadlessApplication app;
    protected BlockDropGame game;

    @Before
    public void startFresh() throws Exception {
        // The headless backend keeps preferences in this file under the user's home, so deleting
        // it means no saved best score, speed or shape carries over between tests.
        new File(System.getProperty("user.home"), ".prefs/block_drop").delete();
        start();
    }

    @After
    public void stop() throws Exception {
        app.exit();
        // Waits up to five seconds for the loop thread to end after exit, so the next test's
        // application does not run alongside this one.
        loopThread().join(5000);
    }

    protected void restart() throws Exception {
        stop();
        start();
    }

    private void start() throws Exception {
        // As in a new program: the statics are back at their first values.
        GameScreen.gamesPlayed = 0;
        Block.blockType = Block.BlockType.RECTANGLE;
        // An unstubbed mocked GL20 call returns 0. Shader and program handles are therefore set to
        // 1, and their compile and link status to success, so shaders built by batches and
        // renderers count as working.
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // The status is written into the IntBuffer passed as argument 2, and putting 1 at index 0
        // is what the caller reads as success.
        doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        Gdx.gl = Gdx.gl20 = gl;
        // Graphics is installed inside create, on the loop thread, because the headless
        // application sets its own Graphics when it is constructed.
        Graphics screenSize = mock(Graphics.class);
        when(screenSize.getWidth()).thenReturn(810);
        when(screenSize.getHeight()).thenReturn(1320);
        // Every frame reports 1/60 s, the frame time of the desktop window's 60 frames a second.
        when(screenSize.getDeltaTime()).thenReturn(1 / 60f);

        // A spy keeps the dummy's behaviour and still lets tests verify calls such as
        // loadFullScreenAd.
        actionResolver = spy(new ActionResolverDummy());
        game = new BlockDropGame(actionResolver);
        app = new HeadlessApplication(new ApplicationAdapter() {
            @Override
            public void create() {
                Gdx.graphics = screenSize;
                game.create();
            }

            @Override
            public void render() {
                game.render();
            }

            @Override
            public void dispose() {
                game.dispose();
            }
        });
        // The empty task finishes only after the loop has run create, so no test step can run
        // before the screen exists.
        onGame(() -> {
        });
    }

    /**
     * The loop thread is a private field, read by reflection so stop and the Exit test can join
     * it.
     */
    protected Thread loopThread() throws Exception {
        Field field = HeadlessApplication.class.getDeclaredField("mainLoopThread");
        field.setAccessible(true);
        return (Thread) field.get(app);
    }

    /**
     * Blocks up to 10 s for the result. An exception thrown by the task comes back wrapped in an
     * ExecutionException and fails the test.
     */
    protected <T> T onGame(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        app.postRunnable(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step that has no result in the same way, returning null as its value.
     */
    protected void onGame(Step step) throws Exception {
        onGame(() -> {
            step.run();
            return null;
        });
    }

    /**
     * Checks the condition on the game thread every 20 ms, letting the loop run frames in between,
     * and fails after about 5 s.
     */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!onGame(condition)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    protected GameScreen screen() {
        return (GameScreen) game.getScreen();
    }

    /**
     * T is fixed by the caller's expected type, so asking for a field of the wrong type fails with
     * a ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    protected <T> T field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(screen());
    }

    protected TextButton button(String text) throws Exception {
        TextButton button = findButton(((Stage) field("stage")).getRoot(), text);
        if (button == null) fail("no button " + text + " on the stage");
        return button;
    }

    /**
     * Calls clicked on each ClickListener directly, with a bare InputEvent and no hit test, so a
     * click reaches the button however it is placed on the stage.
     */
    protected TextButton click(String text) throws Exception {
        TextButton button = button(text);
        for (EventListener listener : button.getListeners()) {
            if (listener instanceof ClickListener) ((ClickListener) listener).clicked(new InputEvent(), 0, 0);
        }
        return button;
    }

    /**
     * Depth-first search of the actor tree; the first TextButton whose text matches is returned.
     */
    private static TextButton findButton(Group group, String text) {
        for (Actor actor : group.getChildren()) {
            if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)) return (TextButton) actor;
            if (actor instanceof Group) {
                TextButton found = findButton((Group) actor, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Touches the middle of the block at its place on the 810 x 1320 screen, 300 pixels a meter.
     */
    protected void touch(Block block) {
        Vector2 centre = new Vector2();
        // The centre of the shape's bounds is in body space, and getWorldPoint moves it to where
        // the body is now.
        bounds(block.getFixture()).getCenter(centre);
        Vector2 point = block.getFixture().getBody().getWorldPoint(centre);
        // Screen y grows downward, with the 2.7 x 4.4 m view centred on the origin. A point at
        // (0.5, -1) m becomes ((0.5 + 1.35) x 300, (2.2 + 1) x 300) = (555, 960) pixels.
        screen().touchDown(Math.round((point.x + 1.35f) * 300), Math.round((2.2f - point.y) * 300), 0, 0);
    }

    /**
     * The bounds of the fixture's shape in its body's space.
     */
    public static Rectangle bounds(Fixture fixture) {
        // A CircleShape's position is its centre in body space, so its bounds are a square of side
        // 2r; any other shape is treated as a PolygonShape.
        if (fixture.getShape() instanceof CircleShape) {
            CircleShape circle = (CircleShape) fixture.getShape();
            float r = circle.getRadius();
            return new Rectangle(circle.getPosition().x - r, circle.getPosition().y - r, 2 * r, 2 * r);
        }
        PolygonShape polygon = (PolygonShape) fixture.getShape();
        Vector2 vertex = new Vector2();
        polygon.getVertex(0, vertex);
        // The rectangle starts at the first vertex with zero size, and merge grows it to take in
        // each later vertex. For the ellipse's octagon this gives the full width and height, since
        // vertices lie at 0, 90, 180 and 270 degrees.
        Rectangle bounds = new Rectangle(vertex.x, vertex.y, 0, 0);
        for (int i = 1; i < polygon.getVertexCount(); i++) {
            polygon.getVertex(i, vertex);
            bounds.merge(vertex);
        }
        return bounds;
    }
}
