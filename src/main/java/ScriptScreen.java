/*
 * Runs screens described by a resource stream. loadScreen seeks a screen's record and sets its
 * mode and two targets, and a later tick builds it through buildScreen as a list, message, panel
 * or text entry shown by MessagePopup. Key and command handlers only set pending flags
 * (scrollDelta, optionDelta, confirmPending, backPending), which tick applies in that order, and
 * any of them may load the next screen. Menu rows carry action codes whose bits runActions runs
 * from high to low: setting GameState variables, cycling options or loading a target screen. The
 * screen data, the reader and the flags are static, so every instance shares one current screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Handles script-driven UI screens (menus, inputs, story screens) with navigation, input editing, and command routing.
public final class ScriptScreen implements GameScreen
{
	private static int[] colors;
	/**
	 * One entry per visible list row, with eight ints: 0 is the variable or item index, 1 the
	 * target screen, 2 the action code, 3 the option count, 4 the first label index, 5 the action
	 * count, 6 the first action value index and 7 the state. Non-list screens use only row 0.
	 */
	private static int[][] rows;
	private static String[] labels;
	private static int[] actionValues;
	private static int itemCount;
	private static int okTarget;
	private static int altTarget;
	/**
	 * 0 builds a list, 1 a message, 2 a scrolling panel and 3 a text entry. Modes 4 to 6 only
	 * switch the game mode, and 7 jumps to another screen.
	 */
	private static int mode;
	private static DataInputStream reader;
	private static boolean pendingInit;
	private static boolean confirmPending;
	private static boolean backPending;
	private static int scrollDelta;
	private static int optionDelta;
	private static MainCanvas canvas;
	private static Command[] commands;
	private static boolean modeChangePending;
	private static int nextMode;
	/**
	 * Characters cycled by each digit key during text entry, one string per key 0 to 9.
	 */
	private static String[] digitLabels;
	
	static 
	{
		digitLabels = new String[ 10 ];
	}
	
	private StringBuffer inputBuffer;
	/**
	 * The digit whose character is still being cycled, or -1 when the next digit starts a new
	 * character.
	 */
	private int lastDigit;
	private int charIndex;
	private int idleTimer;
	private boolean idle;
	private int textSlot;
	private int editStyle;
	private Command deleteCommand;
	
	public ScriptScreen(MainCanvas canvas)
	{
		lastDigit = -1;
		idle = true;
		try
		{
			// This writes the static field, so the canvas passed last serves every instance.
			this.canvas = canvas;
			// Header layout: a byte count of screens, two bytes per screen (skipped), nine colour
			// ints, a short giving bytes to skip, then ten strings, each a byte length and one
			// byte per char, so chars stay in 0..255.
			reader = new DataInputStream(getClass().getResourceAsStream("m"));
			colors = new int[ 9 ];
			int screenCount;
			readValue(-( screenCount = readValue(2) ) * 2);
			for ( int i = 0; i < 9; i++ )
				colors[ i ] = readValue(4);
			int digit;
			readValue(-readValue(3));
			digit = 0;
			do
			{
				StringBuffer buffer = new StringBuffer();
				int length = readValue(2);
				for ( int j = 0; j < length; j++ )
					buffer.append( ( char )readValue(2) );
				digitLabels[ digit ] = buffer.toString();
			} 
			while ( ++digit < 10 );
			reader.close();
			reader = null;
			// Indexed by screen number minus one, so screens start at 1 and may not exceed the
			// screen count.
			GameState.savedSelections = new int[ screenCount ];
			// Screen 3 is positioned at start. When its mode is 0 to 3, its content is built on a
			// later tick.
			loadScreen(3);
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Returns the shared array itself; writes by the caller change the nine header colours.
	 */
	public final int[] getColors()
	{
		return colors;
	}
	
	/**
	 * Opens a screen without reading any resource data. In mode 3, itemCount is taken as the edit
	 * style and text slot 0 is edited, shown with a '_' cursor. The selection always restarts at
	 * 0.
	 */
	public final void openScreen(int mode, int itemCount, Command[] commands)
	{
		this.mode = mode;
		this.itemCount = itemCount;
		GameState.selection = 0;
		if ( mode == 3 )
		{
			deleteCommand = new Command( ResourceLoader.getString(273), Command.CANCEL, 1 );
			editStyle = itemCount;
			textSlot = 0;
			String s = GameState.getText(0);
			inputBuffer = new StringBuffer();
			if ( s != null )
			{
				inputBuffer.append( s );
			}
			MessagePopup.showMessage( inputBuffer.toString() + "_" );
		}
		this.commands = commands;
		if ( commands != null )
		{
			refreshCommands();
		}
	}
	
	public final void loadScreen(int screen)
	{
		// Screen 37 reads nothing; it only runs action bit 1, which switches to mode 4.
		if ( screen == 37 )
		{
			runActions(2);
			return;
		}
		// A stream that a panel (mode 2) or a screen of mode 4 to 7 left open is closed first.
		if ( reader != null )
		{
			try
			{
				reader.close();
			}
			catch ( Exception e )
			{
			}
		}
		reader = new DataInputStream(getClass().getResourceAsStream("m"));
		// Skipping 2*screen-1 bytes lands on this screen's two-byte entry, and the short read
		// there is then skipped as an offset from the current position. For screen 3, bytes 0 to 4
		// are skipped, the short comes from bytes 5 and 6, and that many bytes are skipped from
		// byte 7.
		readValue(-( 2 * screen - 1 ));
		readValue(-readValue(3));
		mode = readValue(2);
		if ( mode == 7 )
		{
			// Mode 7 is a jump. After one skipped byte, a variable index is read, and the
			// variable's value picks one of the one-byte screen numbers that follow, which is then
			// loaded. A value of 2 skips two entries and loads the third.
			readValue(2);
			readValue(-GameState.getVar(readValue(2)));
			loadScreen(readValue(2));
		}
		else
		{
			// These targets feed confirm, back, the end of a panel, openTarget and row 0 of
			// non-list screens.
			okTarget = readValue(2);
			altTarget = readValue(2);
			switch ( mode )
			{
				case 4:
				{
					nextMode = 1;
					break;
				}
				case 5:
				{
					nextMode = 2;
					break;
				}
				case 6:
				{
					nextMode = 3;
					break;
				}
				default:
				{
					// Modes 0 to 3, and any other value, are built later by tick through
					// pendingInit. Modes 4 to 6 only ask for game mode 1 to 3.
					nextMode = 0;
					pendingInit = true;
					break;
				}
			}
			// Marks a mode change only when the mode differs; update applies it.
			if ( GameState.getMode() != nextMode )
			{
				modeChangePending = true;
			}
			GameState.setScreen(screen);
		}
		if ( commands != null )
		{
			// The soft keys of the screen being left are taken off the canvas before commands is
			// cleared.
			for ( int i = 0; i < commands.length; i++ )
			{
				if ( commands[ i ] != null )
				{
					canvas.removeSoftKey( commands[ i ] );
				}
			}
		}
		commands = null;
		deleteCommand = null;
	}
	
	/**
	 * Reads on from the position loadScreen left; runs from tick while pendingInit is set.
	 */
	private void buildScreen()
	{
		// The record continues with an alignment byte and a title string id as a short.
		int align = readValue(2);
		int stringId = readValue(3);
		rows = new int[ 1 ][ 8 ];
		// A panel needs only its string. It returns before the reader is closed, the selection is
		// restored or any soft keys are set.
		if ( mode == 2 )
		{
			MessagePopup.showPanel( 20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, align, new int[] 
			{
				-1, -1, -1
			});
			MessagePopup.showMessage( ResourceLoader.getString(stringId) );
			return;
		}
		Image image = ResourceLoader.loadImage(readValue(4));
		String title = ResourceLoader.getString(stringId);
		// A signed byte is skipped here.
		readValue(1);
		// Each command is a label string id (short) and a one-byte Command type, which setSoftKey
		// maps to a side.
		commands = new Command[ readValue(2) ];
		for ( int i = 0; i < commands.length; i++ )
		{
			commands[ i ] = new Command( ResourceLoader.getString( readValue(3) ), readValue(2), 1 );
		}
		if ( mode == 0 )
		{
			itemCount = 0;
			if ( GameState.getScreen() == 35 )
			{
				String[] names;
				MessagePopup.showList( ( names = ResourceLoader.getLanguageNames() ).length, image, ResourceLoader.getString(stringId), align, 0, 0, -1, -1, null );
				for ( int j = 0; j < names.length; j++ )
				{
					MessagePopup.addItem( j, null, names[ j ], 0 );
					itemCount++;
				}
				// Screen 35 lists names and starts on the index held in variable 2, through the
				// saved selection restored below; confirming writes the choice back there.
				GameState.savedSelections[ GameState.getScreen() - 1 ] = GameState.getVar(2);
				MessagePopup.scroll(0);
			}
			else
			{
				int rowCount;
				MessagePopup.showList( rowCount = readValue(2), image, title, align, 0, 0, -1, -1, null );
				rows = new int[ rowCount ][ 8 ];
				labels = new String[ readValue(2) ];
				actionValues = new int[ readValue(2) ];
				int labelIndex = 0;
				int actionIndex = 0;
				for ( int row = 0; row < rowCount; row++ )
				{
					int itemIndex = readValue(2);
					int state;
					// A non-zero state byte means the state comes from GameState for this item,
					// and state 1 hides the row. A hidden row's state lands in the slot that the
					// next visible row overwrites, because itemCount does not advance.
					if ( ( state = readValue(2) ) != 0 )
					{
						state = GameState.getItemState(itemIndex);
					}
					rows[ itemCount ][ 7 ] = state;
					if ( state != 1 )
					{
						rows[ itemCount ][ 0 ] = itemIndex;
						String label = ResourceLoader.getString( readValue(3) );
						Image rowImage = ResourceLoader.loadImage( readValue(4) );
						rows[ itemCount ][ 1 ] = readValue(2);
						rows[ itemCount ][ 2 ] = readValue(2);
						int optionCount;
						rows[ itemCount ][ 3 ] = ( optionCount = readValue(2) );
						rows[ itemCount ][ 4 ] = labelIndex;
						// Option rows read a variable index into column 0 and build one label per
						// option as "label [option]". The label shown is the one at the variable's
						// current value, so with options x and y and the variable at 1 the row
						// shows "label [y]".
						if ( optionCount > 0 )
						{
							rows[ itemCount ][ 0 ] = readValue( 2 );
							int labelBase = labelIndex + GameState.getVar( rows[ itemCount ][ 0 ] );
							for ( int j = 0; j < optionCount; j++ )
							{
								labels[ labelIndex++ ] = label + " [" + ResourceLoader.getString( readValue(3) ) + "]";
							}
							label = labels[ labelBase ];
						}
						int actionCount;
						// Action values are stored in row order in actionValues; bit 5 of
						// runActions reads them as variable/value pairs.
						rows[ itemCount ][ 5 ] = ( actionCount = readValue(2) );
						rows[ itemCount ][ 6 ] = actionIndex;
						if ( actionCount > 0 )
						{
							for ( int j = 0; j < actionCount; j++ )
							{
								actionValues[ actionIndex++ ] = readValue(2);
							}
						}
						MessagePopup.addItem( itemCount, rowImage, label, state );
						itemCount++;
					}
					else
					{
						// skip the data of a hidden row
						readValue(-8);
						// The 8 skipped bytes are the label short, the image int, the target byte
						// and the action byte. Next come two label bytes per option, plus one
						// variable byte if there are any options, and then the action bytes. Three
						// options skip 3*2+1 = 7 bytes.
						int count = readValue(2);
						readValue(-( count * 2 + Math.min( 1, count ) ));
						readValue(-readValue(2));
					}
				}
			}
		}
		else
		{
			String message = null;
			if ( mode == 3 )
			{
				deleteCommand = new Command( ResourceLoader.getString(273), Command.CANCEL, 1 );
				// The text slot and edit style are read here. Style 1 takes digits as typed; any
				// other style cycles through digitLabels.
				textSlot = readValue(2);
				editStyle = readValue(2);
				String saved = GameState.getText(textSlot);
				inputBuffer = new StringBuffer();
				if ( saved != null )
				{
					inputBuffer.append( saved );
				}
				message = inputBuffer.toString();
				// Not idle, so tick redraws with the cursor once the timer runs out.
				idle = false;
			}
			else if ( mode == 1 )
			{
				message = ResourceLoader.getString( readValue(3) );
			}
			// A non-list screen keeps a single enabled row whose bit 0 loads okTarget, followed by
			// its action byte and action values.
			rows[ 0 ][ 7 ] = 0;
			rows[ 0 ][ 1 ] = okTarget;
			rows[ 0 ][ 2 ] = readValue(2);
			int actionCount;
			rows[ 0 ][ 5 ] = ( actionCount = readValue(2) );
			actionValues = new int[ actionCount * 2 ];
			for ( int j = 0; j < actionCount; j++ )
			{
				actionValues[ j ] = readValue(2);
			}
			MessagePopup.showImage( image, title, align, 0, 0, -1, -1, null );
			MessagePopup.showMessage(message);
		}
		try
		{
			reader.close();
		}
		catch ( Exception e )
		{
		}
		reader = null;
		// The screen's saved selection is restored, so a list reopens on the row last scrolled to.
		// Loading through bit 0 resets it to 0 first.
		GameState.selection = GameState.savedSelections[ GameState.getScreen() - 1 ];
		refreshCommands();
		MessagePopup.scroll(0);
	}
	
	private void refreshCommands()
	{
		// Every command is registered again as a soft key. While mode 3 holds text, BACK commands
		// are held back and deleteCommand, of type CANCEL, takes the right key instead. commands
		// must be non-null.
		if ( deleteCommand != null )
			canvas.removeSoftKey( deleteCommand );
		for ( int i = 0; i < commands.length; i++ )
		{
			canvas.removeSoftKey( commands[ i ] );
			if ( mode != 3 || inputBuffer.length() == 0 || commands[ i ].getCommandType() != Command.BACK )
				canvas.setSoftKey( commands[ i ], null );
		}
		if ( mode == 3 && inputBuffer.length() != 0 )
			canvas.setSoftKey( deleteCommand, null );
	}
	
	private void runActions(int actions)
	{
		// Bits run from 7 down to 0 by subtracting 1<<bit whenever the remainder is at least that
		// large, so higher bits act first. A code of 33 sets variables (bit 5) before loading the
		// target screen (bit 0). Bits 3 and 4 do nothing.
		for ( int bit = 7; bit >= 0; bit-- )
		{
			int mask = 1;
			for( int j = 0; j < bit; j++ )
			{
				mask <<= 1;
			}
			if ( actions >= mask )
			{
				switch ( bit )
				{
					case 0:
					{
						int target = rows[ GameState.selection ][ 1 ];
						// The target's saved selection is cleared so it opens on its first row;
						// the target must be 1 or more.
						GameState.savedSelections[ target - 1 ] = 0;
						loadScreen(target);
						break;
					}
					case 1:
					{
						nextMode = 4;
						modeChangePending = true;
						break;
					}
					case 2:
					{
						int option;
						// Java's % keeps the sign, so stepping back from 0 gives -1, which wraps
						// to the last option. With 3 options, 0-1 gives 2, and 2+1 gives 3%3 = 0.
						if ( ( option = ( GameState.getVar(rows[ GameState.selection ][ 0 ]) + optionDelta ) % rows[ GameState.selection ][ 3 ] ) < 0 )
						{
							option = rows[ GameState.selection ][ 3 ] - 1;
						}
						GameState.setVar( rows[ GameState.selection ][ 0 ], option );
						// The row's popup entry is replaced with the new option's label.
						MessagePopup.addItem( GameState.selection, null, labels[ rows[ GameState.selection ][ 4 ] + option ], 0 );
						MessagePopup.scroll(0);
						break;
					}
					case 3:
					{
						break;
					}
					case 4:
					{
						break;
					}
					case 5:
					{
						int actionCount = rows[ GameState.selection ][ 5 ];
						int offset = rows[ GameState.selection ][ 6 ];
						// Values are taken in pairs, variable index then value, so an action count
						// of 4 sets two variables.
						for ( int j = 0; j < actionCount; j += 2 )
						{
							GameState.setVar( actionValues[ offset + j ], actionValues[ offset + j + 1 ] );
						}
						break;
					}
				}
				actions -= mask;
			}
		}
	}
	
	public final void openTarget(int which)
	{
		// The mode resets to 0 for every target, even one that does nothing.
		GameState.setMode(0);
		switch ( which )
		{
			case 1:
			{
				loadScreen(okTarget);
				break;
			}
			default:
			{
				return;
			}
			case 2:
			{
				loadScreen(altTarget);
				break;
			}
		}
	}
	
	public final void update()
	{
		if ( modeChangePending )
		{
			// Applies a mode change asked for by loadScreen or runActions, clearing the popup
			// before GameState switches mode.
			MessagePopup.clear();
			GameState.setMode( nextMode );
			modeChangePending = false;
		}
	}
	
	public final void activate()
	{
	}
	
	public final void tick(int elapsed, int time)
	{
		idleTimer -= elapsed;
		idleTimer = Math.max(0, idleTimer);
		// When the multi-tap timer runs out, the cycled character is committed. lastDigit is reset
		// so the next digit appends, and the text is redrawn with a '_' cursor only for edit style
		// 0. Nothing is redrawn at 20 characters.
		if ( idleTimer == 0 && !idle && mode == 3 && inputBuffer.length() < 20 )
		{
			lastDigit = -1;
			if ( editStyle == 0 )
			{
				MessagePopup.showMessage( inputBuffer.toString() + "_" );
			}
			else
			{
				MessagePopup.showMessage( inputBuffer.toString() );
			}
			MessagePopup.scroll(0);
			idle = true;
		}
		// Key handlers only set flags and tick applies them. Building clears any input that
		// arrived while the screen loaded.
		if ( pendingInit )
		{
			buildScreen();
			pendingInit = false;
			scrollDelta = 0;
			optionDelta = 0;
			confirmPending = false;
		}
		if ( scrollDelta != 0 )
		{
			if ( mode == 0 )
			{
				// Moves only within 0 to itemCount-1 and stores the selection per screen, so
				// returning to the screen restores it.
				if ( GameState.selection + scrollDelta >= 0 && GameState.selection + scrollDelta < itemCount )
				{
					GameState.selection += scrollDelta;
					MessagePopup.scroll(scrollDelta);
					GameState.savedSelections[ GameState.getScreen() - 1 ] = GameState.selection;
				}
			}
			else if ( mode == 2 && scrollDelta == 1 && MessagePopup.isAtEnd() )
			{
				MessagePopup.clear();
				loadScreen(altTarget);
			}
			else
			{
				MessagePopup.scroll(scrollDelta);
			}
			scrollDelta = 0;
		}
		if ( optionDelta != 0 )
		{
			if ( mode == 0 && GameState.selection < rows.length )
			{
				// Left and right act only on enabled rows whose action code is exactly 4, cycling
				// the option by optionDelta.
				if ( rows[ GameState.selection ][ 2 ] == 4 && rows[ GameState.selection ][ 7 ] == 0 )
				{
					runActions(4);
				}
			}
			optionDelta = 0;
		}
		if ( confirmPending )
		{
			confirmPending = false;
			if ( mode == 2 )
			{
				MessagePopup.clear();
				loadScreen(altTarget);
			}
			else if ( GameState.getScreen() == 35 )
			{
				// Screen 35's choice is the selected index itself.
				GameState.setVar( 2, GameState.selection );
				MessagePopup.clear();
				loadScreen(okTarget);
			}
			else if ( rows[ GameState.selection ][ 7 ] == 0 )
			{
				if ( rows[ GameState.selection ][ 2 ] == 4 )
				{
					// Confirm on an option row steps it forward once; optionDelta is set only for
					// the call.
					optionDelta = 1;
					runActions( rows[ GameState.selection ][ 2 ] );
					optionDelta = 0;
				}
				else
				{
					runActions( rows[ GameState.selection ][ 2 ] );
				}
			}
		}
		if ( backPending )
		{
			// Back is applied after confirm within the same tick, so it loads altTarget over any
			// screen that confirm loaded.
			loadScreen(altTarget);
			backPending = false;
		}
	}
	
	public final void render(Graphics graphics, boolean fullRedraw)
	{
		MessagePopup.paint(graphics);
	}
	
	public final void handleKeyPress(int keyCode, int gameAction)
	{
		if ( mode == 3 )
		{
			if ( keyCode >= 48 && keyCode <= 57 )
			{
				// Key codes 48 to 57 are digits. Style 1 appends the digit itself. Otherwise,
				// repeating the last digit cycles the last character through that key's string,
				// and a new digit appends the string's first character; with a four-character
				// string, a fifth press wraps back to the first.
				int digit = keyCode - 48;
				if ( editStyle == 1 )
				{
					appendChar( ( char )( digit + 48 ) );
				}
				else if ( digit == lastDigit )
				{
					charIndex = ( charIndex + 1 ) % digitLabels[ digit ].length();
					inputBuffer.setCharAt( inputBuffer.length() - 1, digitLabels[ digit ].charAt( charIndex ) );
					GameState.setText( textSlot, inputBuffer.toString() );
				}
				else
				{
					charIndex = 0;
					appendChar( digitLabels[ digit ].charAt( charIndex ) );
				}
				// The first character swaps the BACK soft key for delete.
				if ( inputBuffer.length() == 1 )
				{
					refreshCommands();
				}
				lastDigit = digit;
				// tick keeps the character after 1200 of idle time.
				idleTimer = 1200;
				MessagePopup.showMessage( inputBuffer.toString() );
				MessagePopup.scroll(0);
			}
			else if ( keyCode == 35 || keyCode == 56 || gameAction == 6 )
			{
				// Ends the current character at once: the timer is zeroed, so the next tick
				// commits it, and the next digit appends.
				idleTimer = 0;
				lastDigit = -1;
			}
			// Any key in text entry clears idle, so tick redraws once the timer reaches 0.
			idle = false;
			// Key code -8 deletes the last character, the same way the delete command does.
			if ( keyCode == -8 && mode == 3 && inputBuffer.length() != 0 )
			{
				appendChar('\0');
				return;
			}
		}
		else
		{
			// Outside text entry, the number keys 2, 8, 5, 4 and 6 act like UP, DOWN, FIRE, LEFT
			// and RIGHT, and each only sets a flag for tick.
			if ( keyCode == 50 || gameAction == 1 )
			{
				scrollDelta = -1;
				return;
			}
			if ( keyCode == 56 || gameAction == 6 )
			{
				scrollDelta = 1;
				return;
			}
			if ( keyCode == 53 || gameAction == 8 )
			{
				confirmPending = true;
				return;
			}
			if ( keyCode == 52 || gameAction == 2 )
			{
				optionDelta = -1;
				return;
			}
			if ( keyCode == 54 || gameAction == 5 )
			{
				optionDelta = 1;
				return;
			}
		}
	}
	
	public final void handleKeyRelease(int keyCode, int gameAction)
	{
	}
	
	public final void handleCommand(Command command)
	{
		// OK confirms. BACK works only in modes 0, 1 and 3, so a panel is left only by scrolling
		// or confirming. EXIT runs bit 1, which asks for game mode 4. CANCEL deletes a character
		// when text entry holds text.
		switch ( command.getCommandType() )
		{
			case Command.OK:
			{
				confirmPending = true;
				break;
			}
			case Command.BACK:
			{
				if ( mode != 0 && mode != 1 && mode != 3 )
				{
					break;
				}
				backPending = true;
				break;
			}
			case Command.EXIT:
			{
				runActions(2);
				break;
			}
			case Command.CANCEL:
			{
				if ( mode != 3 || inputBuffer.length() == 0 )
				{
					break;
				}
				appendChar('\0');
				break;
			}
		}
	}
	
	// '\0' deletes the last character
	private void appendChar(char character)
	{
		if ( character == '\0' )
		{
			// Callers check that the buffer is non-empty before deleting.
			inputBuffer.deleteCharAt( inputBuffer.length() - 1 );
			// The next key starts a new character instead of cycling one that is gone.
			lastDigit = -1;
			idle = false;
			if ( inputBuffer.length() == 0 )
			{
				refreshCommands();
			}
		}
		else if ( inputBuffer.length() < 20 )
		{
			inputBuffer.append(character);
		}
		else
		{
			// At 20 characters, a new character replaces the last one instead of lengthening the
			// text.
			inputBuffer.setCharAt( inputBuffer.length() - 1, character );
		}
		// Every edit is mirrored into the text slot textSlot.
		GameState.setText( textSlot, inputBuffer.toString() );
	}
	
	// Reads a value of the given byte size; a negative size skips that many bytes.
	private static int readValue(int size)
	{
		int value;
		value = 0;
		try
		{
			// Size code 1 reads a signed byte, 2 an unsigned byte (0 to 255), 3 a signed two-byte
			// short and 4 a four-byte int. If a read or skip fails, 0 is returned.
			switch ( size )
			{
				case 1:
				{
					value = reader.readByte();
					break;
				}
				case 2:
				{
					value = reader.readUnsignedByte();
					break;
				}
				case 3:
				{
					value = reader.readShort();
					break;
				}
				case 4:
				{
					value = reader.readInt();
					break;
				}
				default:
				{
					reader.skipBytes(-size);
					break;
				}
			}
		}
		catch ( Exception e )
		{
		}
		return value;
	}
	
	public final void setTarget(int which, int value)
	{
		// A which of 1 sets okTarget; any other value sets altTarget.
		switch ( which )
		{
			case 1:
			{
				okTarget = value;
				break;
			}
			default:
			{
				altTarget = value;
				break;
			}
		}
	}
}
