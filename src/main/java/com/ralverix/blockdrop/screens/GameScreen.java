/*
 * Runs the play screen of a memory game in which block sets scroll sideways through a zero-gravity
 * Box2D world, and the player touches the answer block that matches each set's grey question
 * shape. show() builds the camera, world, mode and Scene2D interface, then sends input through a
 * multiplexer that offers each event to the stage first and to this screen second. Each render()
 * frame runs a fixed order of steps: reset on NEW_GAME, destroy queued answered sets, destroy sets
 * past the far edge, add a question, then act, step physics and draw. A touch runs an AABB query
 * whose callback colours the blocks and schedules a Timer task that scores the answer and queues
 * the set for removal. The state moves from STARTING to NEW_GAME on the first touch release, to
 * RUNNING in render(), to PAUSED when lives reach zero, and back to NEW_GAME from the "Again?"
 * button.
 */
package com.ralverix.blockdrop.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.ralverix.blockdrop.BlockDropGame;
import com.ralverix.blockdrop.entities.Block;
import com.ralverix.blockdrop.entities.BlockSet;
import com.ralverix.blockdrop.helpers.MathHelper;
import com.ralverix.blockdrop.modes.Arcade;
import com.ralverix.blockdrop.modes.Mode;

import java.util.Iterator;

/**
 * Implements both Screen and InputProcessor so it can sit in its own input multiplexer behind the
 * stage; its key, drag, move and scroll handlers return false, so those events are not consumed.
 */
public class GameScreen implements Screen, InputProcessor {
    /**
     * Shown under "Touch to Start" on the start screen; the leading and trailing newlines pad the
     * label vertically.
     */
    private static final String INSTRUCTIONS = "\n" +
            "** How to Play **\n" +
            "\n" +
            "Memorise the bottom shape\n" +
            "(colored in grey)\n" +
            "\n" +
            "Now touch the replica shape\n" +
            "amongst the shapes above.\n" +
            "\n";

    /**
     * Compared against movementDirection in render() and createQuestion(); with any other value
     * neither branch matches, so no set is removed at an edge and every start position stays 0.
     */
    public static final int LEFT_TO_RIGHT = 1;
    public static final int RIGHT_TO_LEFT = 2;
    // after correct answer or error, time red or green takes to disappear.
    public static final float SECONDS_TILL_BLOCK_DISAPPEARS = 0.15f;
    /**
     * Written in show() from the camera viewport; the pixel figures are the meter figures times
     * 100, so 2.7 by 4.4 meters gives 270 by 440.
     */
    public static float screenHeightInMeters;
    public static float screenWidthInMeters;
    public static float screenHeightInPixels;
    public static float screenWidthInPixels;

    /**
     * Holds one entry, so randomlyChangeBackgroundColor() always picks it; the 0.1 alpha has no
     * effect because render() clears with alpha 1.0.
     */
    private static final Color[] ALLOWED_BACKGROUND_COLORS = new Color[] {
            new Color(254.0f / 255.0f, 243.0f / 255.0f, 225.0f / 255.0f, 0.1f), // very light yellow
    };

    /**
     * Static, so the direction is shared by every instance; with RIGHT_TO_LEFT, sets spawn past
     * the right edge and are dropped once x <= -1.35 m.
     */
    public static int movementDirection = RIGHT_TO_LEFT;

    /**
     * Static, so it counts games that ended with zero lives for as long as the process runs; every
     * third one loads a full-screen ad.
     */
    public static int gamesPlayed = 0;

    private World world;
    private Box2DDebugRenderer debugRenderer;
    private OrthographicCamera box2DCamera;
    private ShapeRenderer shapeRenderer;

    private enum GameState {STARTING, PAUSED, RUNNING, NEW_GAME}

    /**
     * Kept in creation order; the last element is the newest set, and createQuestion() spaces the
     * next set from it.
     */
    private Array<BlockSet> questions;
    /**
     * Filled by the delayed Timer task and drained at the start of the next render(), so bodies
     * are never destroyed from inside the Timer callback.
     */
    private Array<BlockSet> questionsToRemove;
    /**
     * Set in show() to width / maxQuestions / 10; for example, 3 questions on 2.7 m gives 0.09 m.
     */
    private float gapBetweenQuestions;

    /**
     * Loaded when the field is initialised, before show() runs, because newButton below needs its
     * "red" style; released in dispose().
     */
    private Skin skin = new Skin(Gdx.files.internal("skins/uiskin.json"));
    private Stage stage;
    /**
     * Its drawable is replaced in updateUi() with the mode's reward drawable.
     */
    private Image awardImage = new Image();
    /**
     * Made visible by updateUi() only when the score equals the high score.
     */
    private TextButton newButton = new TextButton("new", skin, "red");

    // scores
    private Table topTable = new Table();
    private Table middleTable = new Table();
    private Label startGameLabel;
    private Label livesLabel;
    private Label scoreLabel;
    private Label highScoreLabel;

    // pop up banner
    private Window gameOverWindow;
    private Label scoreGameOverLabel;
    private Label highScoreGameOverLabel;

    /**
     * Reused for every touch; touchDown() fills it with world coordinates, and the query callback
     * reads it, which works because QueryAABB runs the callback before it returns.
     */
    private Vector3 touchPosition = new Vector3();

    private Mode gameMode;
    /**
     * Stays null until show() sets it to STARTING.
     */
    private GameState gameState;

    private Color backgroundColor = ALLOWED_BACKGROUND_COLORS[0];


    @Override
    public void render(float delta) {
        // clean screen for a new frame
        Gdx.gl.glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // if new game
        if (gameState == GameState.NEW_GAME) {
            // A new game is set up here, on the render thread, rather than in the button listener.
            BlockDropGame.res.playSfx("new_level");
            // Every remaining body is destroyed before the list is cleared, so no bodies from the
            // last game stay in the world.
            for (BlockSet blockSet : questions) {
                world.destroyBody(blockSet.getBody());
            }
            questions.clear();
            // Cleared so the removal step below does not destroy bodies that were just destroyed
            // here.
            questionsToRemove.clear();
            gameState = GameState.RUNNING;
            // The mode is reset before updateUi() so the labels show the new game's lives and
            // score.
            gameMode.resetGame();
            updateUi();
        }

        // delete block sets that have been answered correctly or incorrectly.
        if (questionsToRemove.size > 0) {
            // removeValue with identity false matches by equals(); the set is taken out of the
            // list before its body is destroyed.
            for (BlockSet blockSet : questionsToRemove) {
                questions.removeValue(blockSet, false);
                world.destroyBody(blockSet.getBody());
            }
            questionsToRemove.clear();
        }

        // remove block sets that have gone off screen
        Iterator<BlockSet> iterator = questions.iterator();
        // The iterator lets sets be removed while looping; each set is tested by its body's centre
        // x against half the screen width, which is ±1.35 m for a 2.7 m view.
        while (iterator.hasNext()) {
            BlockSet blockSet = iterator.next();

            if ((movementDirection == RIGHT_TO_LEFT) && (blockSet.getBody().getPosition().x <= -screenWidthInMeters / 2.f)) {
                world.destroyBody(blockSet.getBody());
                iterator.remove();
                // A set that leaves the screen costs a life; if that ends the game, the state
                // becomes PAUSED while the loop goes on removing other sets that are already past
                // the edge.
                blockHitsEdgeOfScreen();
            } else if ((movementDirection == LEFT_TO_RIGHT) && (blockSet.getBody().getPosition().x >= screenWidthInMeters / 2.f)) {
                world.destroyBody(blockSet.getBody());
                iterator.remove();
                blockHitsEdgeOfScreen();
            }
        }

        // Create a question while there are no more questions than the current mode allows.
        if (questions.size <= gameMode.getMaxQuestions()) {
            // With <= the list can hold up to getMaxQuestions() + 1 sets, and at most one is added
            // per frame; with a maximum of 3, a set is added at size 3 but not at size 4. This
            // also runs outside RUNNING, where new sets wait at their spawn point because the
            // world is not stepped.
            createQuestion();
        }

        // Let's start rendering everything.
        stage.act(delta);

        // Do not step physics world unless game is running.
        if (gameState == GameState.RUNNING) {
            // Advances a fixed 1/60 s per rendered frame whatever delta is, with 8 velocity and 3
            // position iterations, so block speed on screen follows the frame rate.
            world.step(1 / 60f, 8, 3);
        }
        // The stage is drawn first, so the block shapes are painted over the interface; outside
        // RUNNING they are not drawn at all, which keeps them off the start screen and the
        // game-over window.
        stage.draw();

        // render the rigid bodies
        if (gameState == GameState.RUNNING) {
            for (BlockSet blockSet : questions) {
                blockSet.render(shapeRenderer);
            }
        }
    }

    @Override
    public void resize(int width, int height) {
        // The view keeps the size set in show(), since the edge tests and question layout depend
        // on it. The window size never changes the world view.
        box2DCamera.viewportWidth = screenWidthInMeters;
        box2DCamera.viewportHeight = screenHeightInMeters;
        box2DCamera.update();
        // The combined matrix is rebuilt by update(), so it must be handed to the renderer again
        // afterwards.
        shapeRenderer.setProjectionMatrix(box2DCamera.combined);
    }

    @Override
    public void show() {
        // Reports this screen's name to the platform tracker through the action resolver.
        BlockDropGame.actionResolver.setTrackerScreenName("com.ralverix.blockdrop.screens.GameScreen");

        box2DCamera = new OrthographicCamera(2.7f, 4.4f); // a fixed viewport in meters, independent of resolution.
        box2DCamera.update();
        debugRenderer = new Box2DDebugRenderer();
        shapeRenderer = new ShapeRenderer();
        shapeRenderer.setProjectionMatrix(box2DCamera.combined);

        // STARTING keeps render() from stepping or drawing blocks until the first touch is
        // released.
        gameState = GameState.STARTING;

        // The mode supplies the question and answer counts, speed, lives, score and high score
        // used throughout, so it must exist before the gap and sizes below are computed.
        gameMode = new Arcade();

        // Copied into the static fields that render() and createQuestion() use for edges and
        // layout.
        screenWidthInMeters = box2DCamera.viewportWidth;
        screenHeightInMeters = box2DCamera.viewportHeight;
        screenHeightInPixels = screenHeightInMeters * 100.f;
        screenWidthInPixels = screenWidthInMeters * 100.f;
        gapBetweenQuestions = screenWidthInMeters / gameMode.getMaxQuestions() / 10.f;
        // The second argument lets bodies at rest sleep.
        world = new World(new Vector2(0, 0), true); // no gravity, as it would affect question movements.
        questions = new Array<BlockSet>();
        questionsToRemove = new Array<BlockSet>();

        stage = new Stage();
        // The width is divided by 270 as integers, so a 1080-pixel width gives 4, and the scales
        // become 1.0, 1.6, 2.4 and 0.96.
        final float smallFontSize = Gdx.graphics.getWidth() / 270 * 0.25f;
        final float medFontSize = Gdx.graphics.getWidth() / 270 * 0.4f;
        final float largeFontSize = Gdx.graphics.getWidth() / 270 * 0.6f;
        final float buttonChooserFontSize = Gdx.graphics.getWidth() / 270 * 0.24f;

        // the starting screen, including how to play.
        startGameLabel = new Label("Touch to Start", skin);
        startGameLabel.setFontScale(medFontSize);
        startGameLabel.setAlignment(Align.center);
        Label instructionsLabel = new Label(INSTRUCTIONS, skin);
        instructionsLabel.setFontScale(smallFontSize);
        instructionsLabel.setAlignment(Align.center);
        middleTable.add(startGameLabel).row();
        middleTable.add(instructionsLabel);
        middleTable.setFillParent(true); // allows to use center
        middleTable.center();
        stage.addActor(middleTable);


        // Creation of UI scores
        livesLabel = new Label("", skin);
        livesLabel.setFontScale(smallFontSize);
        livesLabel.setAlignment(Align.topLeft);
        topTable.add(livesLabel).width(Gdx.graphics.getWidth() / 3).align(Align.topLeft);

        scoreLabel = new Label("", skin);
        scoreLabel.setFontScale(largeFontSize);
        scoreLabel.setAlignment(Align.center);
        topTable.add(scoreLabel).width(Gdx.graphics.getWidth() / 3).center();

        highScoreLabel = new Label("", skin);
        highScoreLabel.setFontScale(smallFontSize);
        highScoreLabel.setAlignment(Align.topRight);
        topTable.add(highScoreLabel).width(Gdx.graphics.getWidth() / 3).align(Align.topRight).row();
        topTable.setFillParent(true); // allows to use center
        topTable.top();

        // The score bar stays hidden until the game starts.
        gameScoresVisibility(false);
        stage.addActor(topTable);

        // The stage is offered each event first, so button clicks reach their listeners; this
        // screen gets the event only when the stage does not handle it.
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(stage);
        inputMultiplexer.addProcessor(this);
        Gdx.input.setInputProcessor(inputMultiplexer);

        // Pop Up Banner (when game over)
        final float titleFontSize = 0.35f * (Gdx.graphics.getWidth() / 270); // adjusted to screen resolution
        final float scoreFontSize = 0.3f * (Gdx.graphics.getWidth() / 270); // adjusted to screen resolution
        final float buttonFontSize = 0.3f * (Gdx.graphics.getWidth() / 270);
        final float buttonWidth = Gdx.app.getGraphics().getWidth() / 2.3f;
        final float gapBetweenActors = 9.f * (Gdx.graphics.getWidth() / 270);
        final float gapTop = 20.f * (Gdx.graphics.getWidth() / 270);
        // Integer division again; a 1080-pixel width gives cells of 180 by 205.2.
        final float cellWidth = Gdx.graphics.getWidth() / 6;
        final float cellHeight = cellWidth * 1.14f;

        Label titleLabel = new Label("Game Over!", skin);
        titleLabel.setFontScale(buttonFontSize);

        // One row holds the end score and the award image.
        Table scoreGameOverTable = new Table();
        scoreGameOverLabel = new Label("", skin);
        scoreGameOverLabel.setFontScale(scoreFontSize);
        scoreGameOverLabel.setHeight(cellHeight);
        scoreGameOverTable.add(scoreGameOverLabel).width(cellWidth).height(cellHeight);
        scoreGameOverTable.add(scoreGameOverLabel).padRight(cellWidth / 2.f);
        scoreGameOverTable.add(awardImage).width(cellWidth).height(cellHeight).padRight(cellWidth / 2.f);

        Table highScoreGameOverTable = new Table();
        // This text is replaced by "Best: " plus the high score when updateUi() runs at the end of
        // show().
        highScoreGameOverLabel = new Label("Best " + gameMode.getHighScore(), skin);
        highScoreGameOverLabel.setFontScale(scoreFontSize);
        highScoreGameOverTable.add(highScoreGameOverLabel).width(cellWidth).height(cellHeight);
        highScoreGameOverTable.add(highScoreGameOverLabel).padRight(cellWidth / 2.f);
        newButton.getLabel().setFontScale(smallFontSize);
        // Hidden until updateUi() finds the score equal to the high score.
        newButton.setVisible(false);

        highScoreGameOverTable.add(newButton).width(cellWidth).height(cellHeight / 2.f).padRight(cellWidth / 2.f);

        Table buttonGameOverPopTable = new Table();
        TextButton playAgainButton = new TextButton("Again?", skin);
        // Only requests a new game; render() does the reset on its next frame. Hiding the window
        // also brings back the score bar.
        playAgainButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                randomlyChangeBackgroundColor();
                gameState = GameState.NEW_GAME;
                gameWindowVisibility(false);
            }
        });
        playAgainButton.getLabel().setFontScale(buttonFontSize);
        playAgainButton.setWidth(buttonWidth);
        playAgainButton.pad(buttonWidth / 8.f);
        buttonGameOverPopTable.add(playAgainButton).width(buttonWidth).padRight(2.0f * gapBetweenActors);
        TextButton exitButton = new TextButton("Exit", skin);
        exitButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.app.exit();
            }
        });
        exitButton.getLabel().setFontScale(buttonFontSize);
        exitButton.setWidth(buttonWidth);
        exitButton.pad(buttonWidth / 8.f);
        buttonGameOverPopTable.add(exitButton).width(buttonWidth);

        // Shapes choosable by Gamer
        TextButton buttonShapeRectangle = new TextButton("Rectangle", skin);
        TextButton buttonShapeCircle = new TextButton("Circle", skin);
        TextButton buttonShapeEllipse = new TextButton("Ellipse", skin);
        buttonShapeRectangle.getLabel().setFontScale(buttonChooserFontSize);
        buttonShapeCircle.getLabel().setFontScale(buttonChooserFontSize);
        buttonShapeEllipse.getLabel().setFontScale(buttonChooserFontSize);

        // Reads the saved shape from the "block_drop" preferences, defaulting to "rectangle"; a
        // stored value matching none of the three leaves Block.blockType unchanged and no button
        // highlighted.
        String defaultShape = Gdx.app.getPreferences("block_drop").getString("shape", "rectangle");
        if (defaultShape.equals("rectangle")) {
            Block.blockType = Block.BlockType.RECTANGLE;
            setButtonAsSelected(buttonShapeRectangle);
        } else if (defaultShape.equals("circle")) {
            Block.blockType = Block.BlockType.CIRCLE;
            setButtonAsSelected(buttonShapeCircle);
        } else if (defaultShape.equals("ellipse")) {
            Block.blockType = Block.BlockType.ELLIPSE;
            setButtonAsSelected(buttonShapeEllipse);
        }

        // Each shape listener saves its choice and flushes it to storage, highlights its own
        // button, resets the other two to the default style, then sets the static Block.blockType.
        buttonShapeRectangle.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Gdx.app.getPreferences("block_drop");
                prefs.putString("shape", "rectangle");
                prefs.flush();

                setButtonAsSelected(buttonShapeRectangle);
                setButtonAsNotSelected(buttonShapeCircle);
                setButtonAsNotSelected(buttonShapeEllipse);

                Block.blockType = Block.BlockType.RECTANGLE;
            }
        });
        buttonShapeCircle.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Gdx.app.getPreferences("block_drop");
                prefs.putString("shape", "circle");
                prefs.flush();

                setButtonAsNotSelected(buttonShapeRectangle);
                setButtonAsSelected(buttonShapeCircle);
                setButtonAsNotSelected(buttonShapeEllipse);

                Block.blockType = Block.BlockType.CIRCLE;
            }
        });
        buttonShapeEllipse.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Gdx.app.getPreferences("block_drop");
                prefs.putString("shape", "ellipse");
                prefs.flush();

                setButtonAsNotSelected(buttonShapeRectangle);
                setButtonAsNotSelected(buttonShapeCircle);
                setButtonAsSelected(buttonShapeEllipse);

                Block.blockType = Block.BlockType.ELLIPSE;
            }
        });

        Table shapeGameOverPopTable = new Table();
        Label shapeGameOverLabel = new Label("Choose Shape:", skin);
        shapeGameOverLabel.setFontScale(smallFontSize);
        shapeGameOverPopTable.add(buttonShapeRectangle).width(Gdx.app.getGraphics().getWidth() / 3).height(cellHeight / 2.f);
        shapeGameOverPopTable.add(buttonShapeCircle).width(Gdx.app.getGraphics().getWidth() / 4).height(cellHeight / 2.f);
        shapeGameOverPopTable.add(buttonShapeEllipse).width(Gdx.app.getGraphics().getWidth() / 4).height(cellHeight / 2.f);

        TextButton buttonSpeedNormal = new TextButton("Normal", skin);
        TextButton buttonSpeedFast = new TextButton("Fast", skin);
        TextButton buttonSpeedInsane = new TextButton("Insane", skin);
        buttonSpeedNormal.getLabel().setFontScale(buttonChooserFontSize);
        buttonSpeedFast.getLabel().setFontScale(buttonChooserFontSize);
        buttonSpeedInsane.getLabel().setFontScale(buttonChooserFontSize);

        // The exact float comparisons work for 1, 1.5 and 2 because these are exactly
        // representable; any other stored speed leaves no button highlighted.
        float defaultSpeed = Gdx.app.getPreferences("block_drop").getFloat("speed", 1.f);
        if (defaultSpeed == 1.f) {
            setButtonAsSelected(buttonSpeedNormal);
        } else if (defaultSpeed == 1.5f) {
            setButtonAsSelected(buttonSpeedFast);
        } else if (defaultSpeed == 2.f) {
            setButtonAsSelected(buttonSpeedInsane);
        }

        // Each speed listener saves its value under "speed" and moves the highlight to its own
        // button.
        buttonSpeedNormal.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Gdx.app.getPreferences("block_drop");
                prefs.putFloat("speed", 1.f);
                prefs.flush();

                setButtonAsSelected(buttonSpeedNormal);
                setButtonAsNotSelected(buttonSpeedFast);
                setButtonAsNotSelected(buttonSpeedInsane);
            }
        });
        buttonSpeedFast.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Gdx.app.getPreferences("block_drop");
                prefs.putFloat("speed", 1.5f);
                prefs.flush();

                setButtonAsNotSelected(buttonSpeedNormal);
                setButtonAsSelected(buttonSpeedFast);
                setButtonAsNotSelected(buttonSpeedInsane);
            }
        });
        buttonSpeedInsane.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Preferences prefs = Gdx.app.getPreferences("block_drop");
                prefs.putFloat("speed", 2.f);
                prefs.flush();

                setButtonAsNotSelected(buttonSpeedNormal);
                setButtonAsNotSelected(buttonSpeedFast);
                setButtonAsSelected(buttonSpeedInsane);
            }
        });

        Table speedGameOverPopTable = new Table();
        Label speedGameOverLabel = new Label("Choose Speed:", skin);
        speedGameOverLabel.setFontScale(smallFontSize);
        speedGameOverPopTable.add(buttonSpeedNormal).width(Gdx.app.getGraphics().getWidth() / 3).height(cellHeight / 2.f);
        speedGameOverPopTable.add(buttonSpeedFast).width(Gdx.app.getGraphics().getWidth() / 4).height(cellHeight / 2.f);
        speedGameOverPopTable.add(buttonSpeedInsane).width(Gdx.app.getGraphics().getWidth() / 4).height(cellHeight / 2.f);

        // The window is filled row by row, packed to its preferred size and centred, then kept
        // hidden until the game ends.
        gameOverWindow = new Window("", skin);
        gameOverWindow.setZIndex(100);
        gameOverWindow.pad(gapTop);
        gameOverWindow.padTop(gapTop);
        gameOverWindow.add(titleLabel).center().row();
        gameOverWindow.add(scoreGameOverTable).padTop(gapBetweenActors).center().row();
        gameOverWindow.add(highScoreGameOverTable).center().row();
        gameOverWindow.add(buttonGameOverPopTable).padTop(gapBetweenActors).center().row();
        gameOverWindow.add(shapeGameOverLabel).padTop(3.f * gapBetweenActors).height(cellHeight / 2.f).row();
        gameOverWindow.add(shapeGameOverPopTable).padTop(gapBetweenActors / 2.f).row();
        gameOverWindow.add(speedGameOverLabel).padTop(2.5f * gapBetweenActors).height(cellHeight / 2.f).row();
        gameOverWindow.add(speedGameOverPopTable).padTop(gapBetweenActors / 2.f).padBottom(gapBetweenActors).row();
        // pack() must come before setPosition() because the centring uses the packed width and
        // height.
        gameOverWindow.pack();
        gameOverWindow.setPosition(stage.getWidth() / 2 - gameOverWindow.getWidth() / 2,
                stage.getHeight() / 2 - gameOverWindow.getHeight() / 2);
        stage.addActor(gameOverWindow);
        gameOverWindow.setVisible(false);

        // Fills every label with the mode's starting values.
        updateUi();

    }

    /**
     * Selection is shown by switching the button between the skin's "red" and "default" styles.
     */
    private void setButtonAsSelected(TextButton button) {
        button.setStyle(skin.get("red", TextButton.TextButtonStyle.class));
    }

    private void setButtonAsNotSelected(TextButton button) {
        button.setStyle(skin.get("default", TextButton.TextButtonStyle.class));
    }

    /**
     * Sizes and places one new set. For example, with 3 questions and 3 answers on a 2.7 by 4.4 m
     * view: the answer gap is 0.18, the gap above the correct answer is 0.36, the slot width is
     * (2.7 - 0.09 * 4) / 3 = 0.78, and the height per block is (4.4 - (4 * 0.18 + 0.36)) / 4 =
     * 0.83.
     */
    private void createQuestion() {
        float gapBetweenAnswers = screenWidthInMeters / gameMode.getMaxQuestions() / 5.f;
        float gapBetweenAnswersAndCorrectAnswer = 2.f * gapBetweenAnswers;

        final float maxWidthForQuestion = (screenWidthInMeters - (gapBetweenQuestions * (gameMode.getMaxQuestions() + 1)))
                / gameMode.getMaxQuestions(); // max width.
        float maxHeightForQuestion = (screenHeightInMeters - ((gameMode.getMaxQuestions() + 1) * gapBetweenAnswers + gapBetweenAnswersAndCorrectAnswer))
                / (gameMode.getNumberOfPossibleAnswers() + 1); // max height.
        float startingPosition = 0.f;
        // The first set starts one gap past the edge it enters from; right to left that is 1.35 +
        // 0.09 = 1.44 m.
        if (questions.size == 0) {
            if (movementDirection == RIGHT_TO_LEFT) {
                startingPosition = (screenWidthInMeters / 2.f) + gapBetweenQuestions;
            } else if (movementDirection == LEFT_TO_RIGHT) {
                startingPosition = -(screenWidthInMeters / 2.f) - gapBetweenQuestions;
            }
        } else {
            // Later sets are placed one slot width plus one gap behind the newest set's current
            // position, so spacing holds while sets move; a newest set at 1.44 gives 1.44 + 0.78 +
            // 0.09 = 2.31.
            BlockSet lastBlockSet = questions.get(questions.size - 1);
            if (movementDirection == RIGHT_TO_LEFT) {
                startingPosition = lastBlockSet.getBody().getPosition().x + maxWidthForQuestion + gapBetweenQuestions;
            } else if (movementDirection == LEFT_TO_RIGHT) {
                startingPosition = lastBlockSet.getBody().getPosition().x - maxWidthForQuestion - gapBetweenQuestions;
            }
        }
        // The BlockSet creates its own body in the world.
        BlockSet blockSet = new BlockSet(world, startingPosition, maxWidthForQuestion, maxHeightForQuestion,
                gameMode.getNumberOfPossibleAnswers(), gapBetweenAnswers, gapBetweenAnswersAndCorrectAnswer);
        // Speed is read from the mode once, when the set is created.
        blockSet.setSpeed(gameMode.getSpeed());
        questions.add(blockSet);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (gameState == GameState.STARTING) {
            gameState = GameState.NEW_GAME;
            gameScoresVisibility(true);
            middleTable.setVisible(false);
        }
        return false;
    }

    /*
     * Queries the physics world around the touched point for a touched block.
     */
    @Override
    public boolean touchDown(int screenTouchedX, int screenTouchedY, int pointer, int button) {
        // Blocks are only answered while a game runs; after game over they stay hidden in the world.
        if (gameState != GameState.RUNNING) return false;
        // Unprojecting turns screen pixels, whose y grows downward, into world meters through the
        // fixed camera.
        touchPosition.set(screenTouchedX, screenTouchedY, 0);
        box2DCamera.unproject(touchPosition);
        // Queries a 0.2 m square around the touch; the callback then checks the exact point.
        world.QueryAABB(bodyTouchedCallback, touchPosition.x - 0.1f, touchPosition.y - 0.1f, touchPosition.x + 0.1f, touchPosition.y + 0.1f);
        return false;
    }

    /**
     * Called for each fixture whose bounds overlap the query box; returning false after the first
     * valid answer ends the query, so one touch answers at most one block.
     */
    QueryCallback bodyTouchedCallback = new QueryCallback() {
        @Override
        public boolean reportFixture(Fixture fixture) {
            boolean keepQuerying = true;
            // testPoint drops fixtures whose bounds overlap the box but whose shape does not
            // contain the touch point.
            if (fixture.testPoint(touchPosition.x, touchPosition.y)) {
                // if the fixture has been touched, get the block touched and the set it belongs to.
                if (!(fixture.getUserData() instanceof Block)) return true;

                final Block touchedBlock = (Block) fixture.getUserData();
                // The body's user data is the set that owns the block; the question block's colour
                // is set through it.
                final BlockSet touchedBlockSet = (BlockSet) fixture.getBody().getUserData();

                // Already touched blocks and the grey question block cannot be answered.
                if ((!touchedBlock.hasBeenTouched()) && (!touchedBlock.isQuestion())) {
                    if (touchedBlock.isCorrectAnswer()) {
                        touchedBlock.setColor(Block.CORRECT_COLOR);
                        touchedBlockSet.getQuestionBlock().setColor(Block.CORRECT_COLOR);
                    } else {
                        touchedBlock.setColor(Block.INCORRECT_COLOR);
                        touchedBlockSet.getQuestionBlock().setColor(Block.INCORRECT_COLOR);
                    }

                    // The delay keeps the red or green colour on screen for
                    // SECONDS_TILL_BLOCK_DISAPPEARS before scoring and removal. Removal only
                    // queues the set; render() destroys it on the next frame.
                    // A set that left the screen, or a game that ended, during the delay has
                    // already been dealt with.
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            if (gameState != GameState.RUNNING || !questions.contains(touchedBlockSet, true)) return;
                            answerSelected(touchedBlock.isCorrectAnswer());
                            // Reads the set again from the touched block's fixture body.
                            questionsToRemove.add((BlockSet) touchedBlock.getFixture().getBody().getUserData());
                        }
                    }, SECONDS_TILL_BLOCK_DISAPPEARS);

                    // Marked at once, so further touches during the delay are ignored.
                    touchedBlock.setHasBeenTouched(true);
                    keepQuerying = false;
                }
            }
            return keepQuerying;
        }
    };

    /**
     * Correct answers are scored by the mode; wrong ones go through wrongAnswer(), which handles
     * life loss and game over for missed sets as well.
     */
    private void answerSelected(boolean correctAnswerSelected) {
        if (correctAnswerSelected) {
            gameMode.correctAnswerSelected();
            BlockDropGame.res.playSfx("right_answer");
        } else {
            wrongAnswer();
            BlockDropGame.res.playSfx("wrong_answer");
        }
        updateUi();
    }

    /**
     * A set that scrolls off without an answer counts as a wrong answer but plays its own sound.
     */
    private void blockHitsEdgeOfScreen() {
        wrongAnswer();
        BlockDropGame.res.playSfx("missed_question");
        updateUi();
    }

    /**
     * Game over is detected by lives being exactly 0; PAUSED stops physics and block drawing, and
     * the remaining sets stay in the world until the next NEW_GAME clears them.
     */
    private void wrongAnswer() {
        gameMode.incorrectAnswerSelected();
        if (gameMode.getLives() == 0) {
            gamesPlayed++;
            // True on the 3rd, 6th, 9th game and so on.
            if ((gamesPlayed % 3) == 0) { // each 3 games played.
                BlockDropGame.actionResolver.loadFullScreenAd();
            }
            gameState = GameState.PAUSED;
            gameWindowVisibility(true);
        }
    }

    /**
     * Refreshes the score bar and the game-over window from the mode in one pass.
     */
    private void updateUi() {
        String highScoreText = "Best: " + gameMode.getHighScore();
        livesLabel.setText("Lives: " + gameMode.getLives());
        highScoreLabel.setText(highScoreText);
        scoreLabel.setText("" + gameMode.getScore());

        highScoreGameOverLabel.setText(highScoreText);
        scoreGameOverLabel.setText("Score " + gameMode.getScore());

        awardImage.setDrawable(gameMode.getRewardDrawable());

        // With a score of 0 and a high score of 0 the button is visible; it sits in the game-over
        // window, so it is seen only there.
        if (gameMode.getScore() == gameMode.getHighScore()) newButton.setVisible(true);
        else newButton.setVisible(false);
    }

    private void gameScoresVisibility(boolean visible) {
        topTable.setVisible(visible);
    }

    /**
     * The score bar and the game-over window are always given opposite visibility.
     */
    private void gameWindowVisibility(boolean visible) {
        gameScoresVisibility(!visible);
        gameOverWindow.setVisible(visible);
    }

    private void randomlyChangeBackgroundColor() {
        // With a single color the index range is 0 to 0.
        backgroundColor = ALLOWED_BACKGROUND_COLORS[ MathHelper.randomInt(0, ALLOWED_BACKGROUND_COLORS.length - 1) ];
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        world.dispose();
        debugRenderer.dispose();
        stage.dispose();
        shapeRenderer.dispose();
        skin.dispose();
    }
}
