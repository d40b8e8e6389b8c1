import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class LegoSoccer extends MIDlet implements Runnable
{
	private GameMenu menuScreen;
	private Thread gameThread;
	private boolean exitRequested;
	private boolean destroyed;
	private int menuChoice;
	private boolean quickMenu;
	public Widget[] menuItems;

	// Parameters of the sixteen tournament matches
	public static final byte[][] matchParameters = {
		{20, 20, 20, 30, 0, 1, 1, 0},
		{25, 20, 25, 35, 2, 0, 1, 1},
		{25, 25, 30, 35, 0, 2, 1, 0},

		{30, 25, 35, 35, 3, 3, 1, 1},
		{30, 30, 25, 30, 1, 0, 2, 2},

		{30, 30, 30, 35, 2, 0, 2, 2},
		{30, 30, 30, 40, 0, 2, 2, 0},

		{35, 35, 40, 40, 4, 3, 2, 2},
		{35, 35, 25, 35, 1, 0, 3, 3},

		{35, 35, 30, 35, 0, 0, 3, 0},
		{35, 35, 35, 40, 2, 2, 3, 3},
		{40, 40, 35, 40, 2, 3, 3, 3},

		{40, 40, 40, 30, 0, 0, 4, 4},
		{40, 40, 40, 30, 0, 0, 4, 0},

		{50, 50, 40, 35, 2, 2, 4, 4},
		{55, 50, 50, 35, 5, 3, 4, 4}
	};

	public static final byte[] teamLevels = {
		0, 0, 2, 3, 1
	};

	// Opponent parameters, indexed by the difficulty option
	public static final byte[][] opponentParameters = {
		{25, 25, 25, 25, 2},
		{40, 40, 40, 40, 3},
		{60, 60, 60, 50, 4}
	};

	public static SpriteSheet trophyPak;

	private byte[] records;
	private byte firstMatchNotWon;
	private boolean recordsDirty;

	private Game stage;

	private static final byte[] fieldIconOrder = {
		1, 10, 8, 9, 7, 2, 3, 4, 5, 6
	};

	private static final short[] fieldIconTextIds = {
		94, 95, 96, 97, 98, 99, 100, 101, 102, 103
	};

	private static final byte[] pickupOrder = {
		1, 2, 3, 4, 5
	};

	private static final short[] pickupTextIds = {
		105, 106, 107, 108, 109
	};

	public final void destroyApp(boolean flag)
	{
		// Guards against notifying the platform twice, as both the run loop and the platform may
		// destroy the application.
		if (!destroyed) {
			destroyed = true;
			notifyDestroyed();
		}
	}

	public final void pauseApp()
	{
		Engine.pause();
		notifyPaused();
	}

	public final void startApp()
	{
		if (Engine.instance == null) {
			Engine.instance = this;

			// Load the stored settings
			GameStore.loadOptions(this);
			GameStore.loadStrings(GameStore.getOption(8));
			Engine.getDisplayable();

			// Start the game
			gameThread = new Thread(this);
			gameThread.start();
		}
		else {
			// Pause the running game
			Actor pauseScreen = Game.getActive();
			// Entries with flag 32 are left unpaused; others get flag 16 when the application
			// resumes.
			if (pauseScreen != null && !pauseScreen.hasFlag(32))
				pauseScreen.setFlag(16, true);
			Engine.skipTransitions = true;
			Display.getDisplay(this).setCurrent(Engine.getDisplayable());
		}
	}

	/**
	 * Main execution point
	 */
	public final void run()
	{
		try {
			Engine.setMode(0, (short) -1);

			MusicPlayer.reset();

			// Show the intro sequence
			new SplashScreen().startIntro();
			// The application can be destroyed during the intro, so the thread must stop before
			// touching storage.
			if (destroyed)
				return;

			// Dispose everything used during the intro
			System.gc();

			GameStore.loadValues(false);
			loadRecords();

			Engine.setScreen(-1, 0, 9, (short) 8, true);

			// Create game actor
			stage = Game.create();
			// After the whole tournament is won the index is 16, past the table, so the last
			// match's parameters are used instead.
			int matchIndex = firstMatchNotWon == 16 ? 15 : firstMatchNotWon;
			byte[] parameters = matchParameters[matchIndex];
			stage.setup((byte) 0, parameters[6], parameters[0], parameters[2],
				parameters[1], parameters[3], parameters[5], parameters[7],
				parameters[4], -1, false);
			stage.stop();

			// Display the actor
			Engine.setGame(stage);

			loadMenu();
			GameStore.endProgress();
			Engine.finishMode(0, (short) -1);

			do {
				if (exitRequested) {
					// The user has chosen to exit, show the outro
					new SplashScreen().startOutro();
					break;
				}

				menuChoice = showMainMenu();

				// The application may have been destroyed meanwhile
				if (destroyed) {
					return;
				}

				switch (menuChoice) {
					// Main game
					case 0:
						if (!runMatchRounds())
							return;
						break;

					// Play match
					case 1:
						if (!playMatch())
							return;
						break;

					// How to play
					case 2:
						showHelp(true);
						break;

					// Options
					case 3:
						showOptions();
						break;

					// About
					case 4:
						showAbout();
						break;

					// Exit
					case 5:
						loadMenu();
						menuScreen.open((short) 12, (short) -24, (short) -23, 4, 4096);
						if (menuScreen.getSelected() == -24) {
							Engine.setMode(0, (short) -1);
							exitRequested = true;
						}
						else {
							menuScreen.close(4, false);
						}
						// Default to main game from now on
						menuChoice = 0;
						break;
				}

				if (destroyed)
					return;
			}
			while (true);
		}
		catch (Exception exception) {
			exception.printStackTrace();
			Engine.showError(exception.toString());
		}

		destroyApp(true);
	}

	private boolean playMatch()
		throws IOException
	{
		int textWidth = GameMenu.getTextWidth(false);

		// Refresh the game menu
		loadMenu();

		// Widgets for selection screens
		Widget[] options = new Widget[3];
		for (int i = 0; i < options.length; i++)
			options[i] = new Widget();

		// Number of teams that can be opponents, depends on the current in-game progress
		int opponentCount = firstMatchNotWon == 16 ? 5 : 2 + (firstMatchNotWon/4);

		// Arrays to hold opponent data
		short[] opponentNames = new short[opponentCount];
		byte[] opponentSlots = new byte[opponentCount];
		String[][] teamTexts = new String[opponentCount][];

		for (int i = 0; i < opponentCount; i++) {
			opponentNames[i] = (short) (26 + i);
			opponentSlots[i] = (byte) (i + 1);
			teamTexts[i] = Engine.wrapText(GameStore.strings[36 + i], 0, textWidth);
		}

		final int STEP_TYPE = 0, STEP_HOME_TEAM = 1,
				STEP_AWAY_TEAM = 2, STEP_AWAY_FORMATION = 3,
				STEP_START = 4;

		int step = STEP_TYPE;
		int direction = 4;
		short action = -1;
		byte homeTeam = 0;
		byte awayTeam = 1;
		byte awayFormation = 0;

		// The steps run as a small state machine: the back key moves one step down and leaving
		// step 0 ends the loop, otherwise each confirmation moves one step up until STEP_START
		// plays the match.
		while (step >= 0) {
			if (step == STEP_TYPE) {
				// Select the match type
				options[0].layout(1, 0, 5, 0, 0);
				options[0].setTextId(0, (short) 2, 1024);
				options[1].layout(0, 5, 0, 0, 0);
				options[1].setTableEntry(3, 1028);
				options[2].layout(0, 5, 0, 0, 0);
				options[2].setTableEntry(7, 1028);
				menuScreen.show(options, (short) -24, (short) -23, direction, 4096);
				menuScreen.select(1);
				action = menuScreen.getSelected();
			}
			else if (step == STEP_HOME_TEAM) {
				// Select the team of the human player
				options[0].layout(1, 0, 10, 0, 0);
				options[0].setTextId(0, (short) 2, 1024);
				options[1].layout(0, 0, 0, 0, 0);
				options[1].setChooser(20, (short) 77, opponentNames, opponentSlots, Game.emblems,
					(byte) 0, 4);
				options[2].layout(0, 5, 0, 0, 0);
				options[2].setLinkedTexts(0, options[1], teamTexts, 0);
				menuScreen.show(options, (short) -24, (short) -23, direction, 4096);
				menuScreen.select(1);
				action = menuScreen.getSelected();
				homeTeam = options[1].selected;
			}
			else if (step == STEP_AWAY_TEAM) {
				// Select the away team opponent, skipping the team already chosen
				short[] restNames = new short[opponentCount - 1];
				byte[] restSlots = new byte[restNames.length];
				String[][] restTexts = new String[restNames.length][];
				{
					// Copies every team except the one picked as home; when the source index
					// reaches the home choice it is skipped once, so the arrays stay aligned and
					// one shorter.
					for (int i = 0, j = 0; j < restNames.length; i++, j++) {
						if (homeTeam == i) {
							i++;
						}
						restNames[j] = opponentNames[i];
						restSlots[j] = opponentSlots[i];
						restTexts[j] = teamTexts[i];
					}
				}

				options[0].layout(1, 0, 10, 0, 0);
				options[0].setTextId(0, (short) 2, 1024);
				options[1].layout(0, 0, 0, 0, 0);
				options[1].setChooser(21, (short) 78, restNames, restSlots, Game.emblems,
					(byte) 0, 4);
				options[2].layout(0, 5, 0, 0, 0);
				options[2].setLinkedTexts(0, options[1], restTexts, 0);
				menuScreen.show(options, (short) -24, (short) -23, direction, 4096);
				menuScreen.select(1);
				action = menuScreen.getSelected();
				// Slots were numbered from 1 when built, so subtracting one gives the zero-based
				// team index used for teamLevels.
				awayTeam = (byte) (restSlots[options[1].selected] - 1);
			}
			else if (step == STEP_AWAY_FORMATION) {
				// Select AI formation
				String[][] formationNames = new String[opponentCount][];
				for (int i = 0; i < formationNames.length; i++) {
					formationNames[i] = Engine.wrapText(GameStore.strings[31 + i], 0, textWidth);
				}

				options[0].layout(1, 0, 10, 0, 0);
				options[0].setTextId(0, (short) 2, 1024);
				options[1].layout(0, 0, 0, 0, 0);
				options[1].setChooser(22, (short) 79, opponentNames, opponentSlots, Game.formationPictures,
					(byte) 0, 4);
				options[2].layout(0, 5, 0, 0, 0);
				options[2].setLinkedTexts(0, options[1], formationNames, 0);
				menuScreen.show(options, (short) -20, (short) -23, direction, 4096);
				menuScreen.select(1);
				action = menuScreen.getSelected();
				awayFormation = options[1].selected;
			}
			else if (step == STEP_START) {
				// Fade out the menu
				menuScreen.close(3, false);

				// Prepare the game actor
				Engine.setMode(0, (short) -1);
				Game game = Game.create();
				Engine.setScreen(-1, 0, 8, (short) 8, true);

				// Initialize actor
				byte aiDifficulty = GameStore.getOption(3);
				game.setup(homeTeam, awayTeam,
					opponentParameters[aiDifficulty][0], opponentParameters[aiDifficulty][2],
					opponentParameters[aiDifficulty][1], opponentParameters[aiDifficulty][3],
					teamLevels[awayTeam], awayFormation,
					opponentParameters[aiDifficulty][4], GameStore.getOptionValue(7) * 60, true);

				GameStore.endProgress();

				Engine.setGame(game);
				Engine.finishMode(0, (short) -1);

				// Play the match
				game.play();
				if (destroyed)
					return false;

				// Only if the user finished the match, show the results
				boolean finished = game.hasFlag(65536);
				int playerScore = Game.scores[Game.homeSide];
				int opponentScore = Game.scores[Game.awaySide];

				// Show match result
				if (finished)
					showMatchResult(playerScore, opponentScore, false);

				// Free game stage
				game.stop();
				return true;
			}

			// Check return key
			if (action == -23) {
				// Back from the first step makes step negative, which ends the loop and returns to
				// the main menu.
				--step;
				direction = 3;
				menuScreen.close(4, true);
				continue;
			}

			// Otherwise proceed to next screen
			++step;
			direction = 4;
			menuScreen.close(3, true);
		}
		return true;
	}

	private boolean runMatchRounds()
		throws IOException
	{
		// Start browsing at the first match not won
		int lastWalkedMatch = firstMatchNotWon;

		// Get the current round
		int round = loadRound();

		short action = -1;

		// Width available for wrapped text
		int textWidth = GameMenu.getTextWidth(true);

		Widget[] widgets = null;
		Widget[] flaggedTeams = null;

		do {
			// Create widgets if needed
			if (widgets == null) {
				// Refresh the game menu
				loadMenu();

				widgets = new Widget[6];
				for (int i = 0; i < widgets.length; i++) {
					widgets[i] = new Widget();
				}

				flaggedTeams = new Widget[2];
				flaggedTeams[0] = new Widget();
				flaggedTeams[1] = new Widget();
			}

			// Confirmation action, only offered when the match can be played
			int confirmAction = -1;

			// Resolve the opening direction
			int openDirection;
			if (action == -13) {
				openDirection = 1;
			}
			else if (action == -12) {
				openDirection = 2;
			}
			else {
				openDirection = 4;
			}

			// Index 16 is an extra page after the last match showing the tournament summary, so
			// browsing wraps through 17 pages.
			if (lastWalkedMatch >= 16) {
				// Tournament summary
				widgets[0].layout(1, 0, 5, 0, 0);
				widgets[0].setTextId(0, (short) 71, 1024);

				// Check if the user has won the tournament
				if (firstMatchNotWon == 16) {
					widgets[1].layout(0, 0, 0, 0, 0);
					widgets[1].setImage(0, loadTrophy(), (byte) 1, 1024);

					widgets[2].layout(0, 0, 5, 0, 0);
					widgets[2].setTextId(0, (short) 69, 1024);
				}
				else {
					widgets[1].clear();
					widgets[2].clear();
				}

				int totalScore = 0, totalEnemyScore = 0;
				for (int i = 0; i < 16; i++) {
					int recordIndex = i << 1;
					// Unplayed matches are skipped so their -1 markers do not reduce the goal
					// totals.
					if (records[recordIndex] >= 0) {
						totalScore += records[recordIndex];
						totalEnemyScore += records[recordIndex+1];
					}
				}

				String[] labels =  new String[4];
				labels[0] = GameStore.strings[72] + round;
				labels[1] = GameStore.strings[73] + totalScore;
				labels[2] = GameStore.strings[74] + totalEnemyScore;
				labels[3] = GameStore.strings[75] + (totalScore - totalEnemyScore);

				widgets[3].layout(0, 0, 0, 0, 0);
				widgets[3].setLines(0, labels, 0);

				widgets[4].clear();
				widgets[5].clear();
			}
			else {
				// Current match
				widgets[0].layout(1, 0, 3, 0, 0);
				widgets[0].setTextId(0, (short) 1, 1024);

				// Match title
				String title = (lastWalkedMatch + 1) + ". " + GameStore.strings[41 + lastWalkedMatch];
				widgets[1].layout(0, 0, 0, 0, 0);
				widgets[1].setLines(0, Engine.wrapText(title, 0, textWidth), 0);

				// Match image
				{
					flaggedTeams[0].layout(0, 1, 1, 3, 3);
					flaggedTeams[0].setImage(0, Game.emblems, (byte) (matchParameters[lastWalkedMatch][6] + 1), 0);

					flaggedTeams[1].layout(0, 1, 1, 3, 3);
					flaggedTeams[1].setImage(0, Game.formationPictures, (byte) (matchParameters[lastWalkedMatch][7] + 1), 0);

					widgets[2].layout(0, 5, 5, 0, 0);
					widgets[2].setChildren(0, flaggedTeams, 1024);
				}

				// Match text
				{
					String teamName = GameStore.strings[36 +
						matchParameters[lastWalkedMatch][6]];
					widgets[3].layout(0, 0, 0, 0, 0);
					widgets[3].setLines(0, Engine.wrapText(teamName, 0, textWidth), 0);

					// Match status (has been won or not)
					short status = getRecordStatus(lastWalkedMatch);

					widgets[4].layout(0, 5, 0, 0, 0);
					widgets[4].setTextId(0, status, 1024);

					// Match result
					widgets[5].clear();
					// The play action is offered only for unlocked matches, and a score line is
					// shown only once the match has a stored result.
					if (status != 63) {
						confirmAction = -20;
						if (status != 64) {
							widgets[5].layout(0, 5, 0, 0, 0);
							widgets[5].setString(0, getRecordText(lastWalkedMatch), 1024);
						}
					}
				}
			}

			// Paint the menu
			menuScreen.show(widgets, (short) confirmAction, (short) -23, openDirection, 4632);

			// Resolve the closing direction
			int closeDirection;
			if ((action = menuScreen.getSelected()) == -13)
			{
				closeDirection = 2;

				// Move one match back
				--lastWalkedMatch;
			}
			else if (action == -12)
			{
				closeDirection = 1;

				// Move one match forward
				++lastWalkedMatch;
			}
			else if (action == -23)
			{
				closeDirection = 4;
			}
			else {
				closeDirection = 3;
			}

			// Loop the browsing
			if (lastWalkedMatch < 0) {
				lastWalkedMatch = 16;
			}
			else if (lastWalkedMatch > 16) {
				lastWalkedMatch = 0;
			}

			if (action == -20)
			{
				// Fade out the menu
				menuScreen.close(closeDirection, false);

				// Prepare the game actor
				Engine.setMode(0, (short) -1);
				Game game = Game.create();
				byte[] parameters = matchParameters[lastWalkedMatch];
				Engine.setScreen(-1, 0, 8, (short) 8, true);

				// Initialize actor
				game.setup((byte) 0, parameters[6], parameters[0], parameters[2], parameters[1],
					parameters[3], parameters[5], parameters[7], parameters[4], 3 * 60, false);

				GameStore.endProgress();

				Engine.setGame(game);
				Engine.finishMode(0, (short) -1);

				// Play the match
				game.play();
				if (destroyed)
					return false;

				// Only if the user finished the match, record and show the results
				boolean finished = game.hasFlag(65536);
				int playerScore = Game.scores[Game.homeSide];
				int opponentScore = Game.scores[Game.awaySide];

				// Count the played match
				round++;
				saveRound(round);

				if (finished) {
					byte oldFirstMatchNotWon = firstMatchNotWon;

					// Update the record and the first match not won
					boolean advanced = updateRecord(lastWalkedMatch, playerScore, opponentScore);

					// Save the records
					saveRecords();

					// Check if the user has just won the tournament
					if (firstMatchNotWon > oldFirstMatchNotWon &&
						firstMatchNotWon == 16)
					{
						widgets[0].layout(1, 0, 5, 0, 0);
						widgets[0].setTextId(0, (short) 69, 1024);

						widgets[1].layout(0, 0, 0, 0, 0);
						widgets[1].setImage(0, loadTrophy(), (byte) 1, 1024);

						widgets[2].layout(0, 0, 0, 0, 0);
						widgets[2].setLines(0, Engine.wrapText(GameStore.strings[70], 0, textWidth), 0);

						widgets[3].clear();
						widgets[4].clear();
						widgets[5].clear();

						loadMenu();
						menuScreen.show(widgets, (short) -24, (short) -1, 4, 4096);

						menuScreen.getSelected();
						menuScreen.close(4, true);

						action = -23;
					}
					else {
						showMatchResult(playerScore, opponentScore, advanced);

						// Forward to first match not won if we have won
						if (playerScore > opponentScore) {
							lastWalkedMatch = firstMatchNotWon;
						}
					}
				}
				else {
					// A match left before its end returns straight to the main menu.
					action = -23;
				}

				// Free game stage
				game.stop();

				Engine.setMode(0, (short) 8);
				Engine.finishMode(0, (short) 8);
			}
			else
			{
				menuScreen.close(closeDirection, true);
			}
		}
		while (action != -23);
		return true;
	}

	private void saveRound(int round)
	{
		byte[] roundData = new byte[2];

		// Store byte array
		roundData[0] = (byte) ((round >>> 8) & 0xFF);
		roundData[1] = (byte) ((round) & 0xFF);

		// Store in game storage
		GameStore.saveRecord(roundData, 1);
	}

	private int loadRound()
	{
		byte[] roundData;

		// No stored round record means no match has been played yet, so counting starts at zero.
		if ((roundData = GameStore.loadRecord(1)) != null) {
			return GameStore.readShort(roundData, 0);
		}
		else {
			return 0;
		}
	}

	private SpriteSheet loadTrophy()
		throws IOException
	{
		// The trophy sprite is loaded once and kept in a static field for later calls.
		if (trophyPak == null)
		{
			GameStore gameStore = new GameStore();
			gameStore.loadResource("/Trophy.pak", false);
			trophyPak = gameStore.loadSprite(0);
			gameStore.clear();
		}

		return trophyPak;
	}

	private void showMatchResult(int playerScore, int opponentScore, boolean showAdvance)
		throws IOException
	{
		// Win/Draw/Loss
		int resultCode;
		if (playerScore > opponentScore) {
			resultCode = 65;
		}
		else if (playerScore == opponentScore) {
			resultCode = 67;
		}
		else {
			resultCode = 66;
		}

		// Refresh the game menu
		loadMenu();

		Widget[] items = new Widget[showAdvance ? 3 : 2];

		items[0] = new Widget(2, 5, 5, 0, 0);
		items[0].setTextId(0, (short) resultCode, 1024);
		items[1] = new Widget(2, 5, 5, 0, 0);
		items[1].setString(0, playerScore + " - " + opponentScore, 1024);

		if (showAdvance) {
			items[2] = new Widget(0, 5, 5, 0, 0);
			items[2].setTextId(0, (short) 68, 1024);
		}

		loadMenu();
		menuScreen.show(items, (short) -24, (short) -1, 4, 4096);
		menuScreen.getSelected();
		menuScreen.close(4, true);
	}

	private void loadMenu()
		throws IOException
	{
		// Create the game menu once
		if (menuScreen == null) {
			GameStore gameStore = new GameStore();
			gameStore.loadResource("/Menu.pak", true);

			// Set the menu image
			GameMenu.logo = gameStore.loadSprite(0);

			// Set team images
			Game.emblems = gameStore.loadSprite(1);
			Game.formationPictures = gameStore.loadSprite(2);

			// Set font
			GameMenu.font = gameStore.loadFont(3);
			GameMenu.font.setColor(-1);

			// Create menu screen on top of the game stage
			menuScreen = new GameMenu();
			// The stage must exist before the first call, since it becomes the menu's background.
			menuScreen.backdrop = stage;

			menuScreen.init(4, false);
		}
	}

	private int showMainMenu()
		throws IOException
	{
		// Refresh the game menu
		loadMenu();

		// Widgets for main menu, created only when needed
		if (menuItems == null) {
			menuItems = new Widget[6];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = new Widget(2, 1, 1, 0, 0);
			}
		}

		menuItems[0].setTextId(0, (short) 1, 1028);
		menuItems[1].setTextId(1, (short) 2, 1028);
		menuItems[2].setTextId(2, (short) 89, 1028);
		menuItems[3].setTextId(3, (short) 7, 1028);
		menuItems[4].setTextId(4, (short) 3, 1028);
		menuItems[5].setTextId(5, (short) 6, 1028);

		menuScreen.show(this.menuItems, (short) -24, (short) -1,
			quickMenu ? 3 : 4, 12672);

		// Set the choice to what it was originally
		menuScreen.select(menuChoice);

		menuScreen.getSelected();
		int selected = menuScreen.selectedIndex;
		// Choices other than exit close the menu with the quick transition and reopen it the same
		// way next time.
		if (selected < 5) {
			menuScreen.close(3, true);
			quickMenu = true;
		}
		else {
			menuScreen.close(4, false);
			quickMenu = false;
		}

		// Return the selected menu index
		return selected;
	}

	public final void showHelp(boolean inGame)
		throws IOException
	{
		// Width available for wrapped text
		int textWidth = GameMenu.getTextWidth(false);

		// Create items for the menu
		Widget[] items = new Widget[36];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Widget();
		}

		// Current slot that will be filled
		int slot = 0;

		// Title
		items[0].layout(1, 0, 5, 0, 0);
		items[0].setTextId(0, (short) 89, 1024);

		items[++slot].setLines(0, Engine.wrapText(GameStore.strings[90], 0, textWidth), 0);

		items[++slot].layout(2, 5, 5, 0, 0);
		items[slot].setTextId(0, (short) 91, 0);

		items[++slot].setLines(0, Engine.wrapText(GameStore.strings[92],
			0, textWidth), 0);

		items[++slot].layout(2, 5, 5, 0, 0);
		items[slot].setTextId(0, (short) 93, 0);

		// Field icons and their texts
		Widget[] widget;
		int fieldIconWidth = textWidth - (Game.sheets[12].defaultBounds[2] + 12);
		for (int i = 0; i < fieldIconOrder.length; i++) {
			widget = new Widget[2];
			widget[0] = new Widget(0, 3, 0, 0, 10);
			widget[0].setImage(0, Game.sheets[12], fieldIconOrder[i], 0);

			widget[1] = new Widget();
			widget[1].setLines(0, Engine.wrapText(GameStore.strings[fieldIconTextIds[i]], 0,
				fieldIconWidth), 0);

			items[++slot].layout(0, 0, 10, 0, 0);
			items[slot].setChildren(0, widget, 0);
		}

		items[++slot].layout(2, 5, 5, 0, 0);
		items[slot].setTextId(0, (short) 104, 0);

		// Pickup icons and their texts
		int pickupWidth = textWidth - (Game.sheets[9].defaultBounds[2] + 12);
		for (int i = 0; i < pickupOrder.length; i++) {
			widget = new Widget[2];

			widget[0] = new Widget(0, 3, 0, 0, 5);
			widget[0].setImage(0, Game.sheets[9], pickupOrder[i], 0);

			widget[1] = new Widget();
			widget[1].setLines(0, Engine.wrapText(GameStore.strings[pickupTextIds[i]], 0,
				pickupWidth), 0);

			items[++slot].layout(0, 0, 10, 0, 0);
			items[slot].setChildren(0, widget, 0);
		}

		// Reload menu
		loadMenu();

		// Show menu
		menuScreen.show(items, (short) -1, (short) -23, 4,
			0x200 | (inGame ? 4096 : 2048));

		// Wait for exit
		menuScreen.getSelected();
		menuScreen.close(4, true);
	}

	private void showAbout()
		throws IOException
	{
		// Prepare the content items
		Widget[] items = new Widget[2];

		// Title
		items[0] = new Widget(1, 0, 5, 0, 0);
		items[0].setTextId(0, (short) 3, 1024);

		// Description
		items[1] = new Widget();
		items[1].setLines(0, Engine.wrapText(GameStore.strings[4] +
			getAppProperty("MIDlet-Version") +
			" " +
			"(" + getAppProperty("Kiloo-src") + ")" +
			"\n\n" +
			GameStore.strings[10], 0, GameMenu.getTextWidth(false)), 0);

		// Prepare the menu
		loadMenu();

		// Show the about menu
		menuScreen.show(items, (short) -1, (short) -23, 4, 4096);
		menuScreen.getSelected();
		menuScreen.close(4, true);
	}

	private void showOptions()
		throws IOException
	{
		// Count the number of enabled entries
		int playerCount = 0;
		for (int i = 0; i < GameStore.optionEnabled.length; i++)
			if (GameStore.optionEnabled[i])
				playerCount++;

		int widgetIndex = 0;

		// Prepare the content items, with enough space for contents
		Widget[] items = new Widget[playerCount + 1];

		// Title
		items[0] = new Widget(1, 0, 5, 0, 0);
		items[0].setTextId(-1, (short) 7, 1024);

		// Add entries
		for (int i = 0; i < GameStore.optionTables.length; i++) {
			if (GameStore.optionEnabled[i]) {
				items[++widgetIndex] = new Widget(2, 6, 2, 0, 0);

				if (GameStore.optionTables[i] == null) {
					items[widgetIndex].setTextId(i, GameStore.optionTitles[i], 1028);
					items[widgetIndex].setActions((short) -24, (short) -1);
				}
				else {
					items[widgetIndex].setTableEntry(i, 1028);
				}
			}
		}

		// Prepare the menu
		loadMenu();

		menuScreen.show(items, (short) -1, (short) -23, 4, 12416);
		short selected = -1;
		int highlighted = 1;
		while (selected == -1) {
			// Restore the highlighted entry
			menuScreen.select(highlighted);

			// Wait for a choice
			selected = menuScreen.getSelected();

			// Re-fetch navigation state
			highlighted = menuScreen.selectedIndex;

			// Check if "SELECT" was pressed
			if (selected == -24) {
				Widget selectedItem = menuScreen.selected;
				// Only the entry with id 9 asks for confirmation and resets progress; any other
				// selection keeps the screen open.
				if (selectedItem.id == 9) {
					// Fade out the screen
					menuScreen.close(3, false);

					// Ask for confirmation
					GameMenu contextMenu = new GameMenu();
					contextMenu.backdrop = menuScreen;
					contextMenu.open((short) 13, (short) -24, (short) -22, 4, 4096);

					if (contextMenu.getSelected() == -24) {
						Actor lastScreen = Engine.getCurrentActor();
						Engine.setCurrentActor(contextMenu);

						// Reset the stored progress
						resetGame();

						// Restore old screen
						Engine.setCurrentActor(lastScreen);
					}

					// Close the confirmation
					contextMenu.close(4, false);
					menuScreen.refresh(0);
				}

				// Keep the screen open
				selected = -1;
			}
		}

		// Fade out the screen
		menuScreen.close(4, true);
	}

	public final void resetGame()
	{
		// Restore the default settings
		GameStore.reset(this);

		// Update records
		loadRecords();

		System.out.println("reset: firstMatchNotWon=" + firstMatchNotWon);
	}

	public final void handleCommand(int commandCode, int param)
	{
		if (commandCode == 0) {
			// Command 0 stops music only when option 0 has just been turned off.
			if (!GameStore.isOn(commandCode)) {
				MusicPlayer.stopCurrent();
			}
		}
		else if (commandCode == 1) {
			MusicPlayer.adjustVolume();
		}
		else if (commandCode == 2) {
			Engine.vibrate(500);
		}
		else if (commandCode == 4) {
			// Turn the screen
			Engine.setRotation((byte) param);
		} else if (commandCode == 8) {
			GameStore.loadStrings(param);
		}
	}

	private void saveRecords()
	{
		// Storage is written only after a record actually changed, so replaying a match without
		// improving keeps the stored record untouched.
		if (recordsDirty) {
			GameStore.saveRecord(records, 0);
		}
	}

	private void loadRecords()
	{
		records = GameStore.loadRecord(0);

		// If we can't load the records
		if (records == null) {
			// Sixteen matches times two scores; -1 in the player slot marks a match as never
			// played.
			records = new byte[32];
			for (int i = 0; i < records.length; i++)
				records[i] = -1;
		}

		// Update the record of the first match not won by calling this with -1
		updateRecord(-1, 0, 0);
	}

	private boolean updateRecord(int matchIndex, int playerScore, int opponentScore)
	{
		boolean advanced = false;
		// Each match owns two consecutive bytes, player score then opponent score, so match 5
		// lives at indexes 10 and 11.
		int matchScoreIndex = matchIndex << 1;
		if (matchIndex >= 0)
		{
			// A stored result is replaced only when the match was never played or the new goal
			// difference is strictly better; e.g. a stored 2-1 (difference 1) is kept against a
			// new 3-2 but replaced by 3-1.
			if (records[matchScoreIndex] < 0 ||
				(playerScore - opponentScore) >
				(records[matchScoreIndex] - records[matchScoreIndex + 1]))
			{
				// Scores are narrowed to byte, so the record layout assumes each score stays
				// within 0 to 127; a negative stored score would read back as unplayed.
				records[matchScoreIndex] = (byte) playerScore;
				records[matchScoreIndex + 1] = (byte) opponentScore;
				recordsDirty = true;
			}
		}

		byte oldFirstMatchNotWon = firstMatchNotWon;
		firstMatchNotWon = 16;

		// Finds the lowest match whose record is unplayed (negative) or not a strict win; a draw
		// counts as not won. If all sixteen are wins the value stays 16, which callers treat as
		// tournament completed.
		for (byte i = 0; i < records.length; i += 2)
		{
			// If a game has not been played, or the player did not win
			if (records[i] < 0 || records[i] <= records[i + 1])
			{
				// Remember match we have not won
				firstMatchNotWon = (byte) (i >> 1);
				break;
			}
		}

		// Advanced if now playing a tougher group of matches
		if ((firstMatchNotWon / 4) > (oldFirstMatchNotWon / 4)) {
			advanced = true;
		}

		return advanced;
	}

	private short getRecordStatus(int matchIndex)
	{
		int matchScoreIndex = matchIndex << 1;
		// An unplayed match in a group beyond the current one is reported as locked (63) and
		// cannot be started; unplayed matches in the current or earlier groups get 64 and can be
		// played.
		if (records[matchScoreIndex] < 0) {
			if (matchIndex / 4 > firstMatchNotWon / 4) {
				return 63;
			}
			else {
				return 64;
			}
		}

		byte result0 = records[matchScoreIndex];
		byte result1 = records[matchScoreIndex + 1];
		if (result0 > result1) {
			return 65;
		}
		else if (result0 == result1) {
			return 67;
		}
		else {
			return 66;
		}
	}

	private String getRecordText(int matchIndex)
	{
		int matchScoreIndex = matchIndex << 1;
		return records[matchScoreIndex] + " - " + records[matchScoreIndex + 1];
	}

	public final void fillRecords(int first, int last)
	{
		// Marks each match in [first, last) as a 1-0 win, clamped to the sixteen matches, which
		// moves firstMatchNotWon forward to last or 16.
		for (int i = first; i < 16 && i < last; i++) {
			updateRecord(i, 1, 0);
		}
	}
}
