/*
 * Runs the score upload screens. The constructor stores the display, uploader and game canvas in
 * static fields, and init loads both stored scores and shows the score form. commandAction then
 * moves between that form, the confirm and prize forms, and the game. Every form built by form
 * gets this instance as its listener, so the constructor must run before init or any form is made.
 * The upload callbacks show an alert that returns to the score form, so init must already have
 * built it.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The score upload screens, whose texts are UiStrings.messages.
 */
public final class Bootstrap implements CommandListener {
    /** The price that ScoreUploader.run passes for one upload. */
    private static final int UPLOAD_PRICE = 0;

    private static Display display;
    private static ScoreUploader uploader;
    private static GameCanvas canvas;
    private static Bootstrap listener;
    /** Shows the points; refreshScreen fills it. */
    private static Form scoreForm;

    /**
     * These commands are built when the class loads, so UiStrings.messages must already hold their
     * texts; commandAction tells them apart by identity.
     */
    private static final Command uploadCommand = new Command(UiStrings.messages[3], Command.SCREEN, 1);
    private static final Command prizeCommand = new Command(UiStrings.messages[7], Command.SCREEN, 2);
    private static final Command backCommand = new Command(UiStrings.messages[2], Command.BACK, 3);
    private static final Command confirmCommand = new Command(UiStrings.messages[9], Command.OK, 1);
    private static final Command siteCommand = new Command(UiStrings.messages[26], Command.OK, 1);

    public Bootstrap(Display display, ScoreUploader uploader, GameCanvas canvas) {
        Bootstrap.display = display;
        Bootstrap.uploader = uploader;
        Bootstrap.canvas = canvas;
        listener = this;
    }

    /**
     * Shows the score screen with the stored points.
     */
    public static void init() {
        ScoreUploader.loadPlayScore();
        ScoreUploader.loadUpScore();
        scoreForm = form(UiStrings.messages[18], null, uploadCommand, prizeCommand);
        refreshScreen();
        display.setCurrent(scoreForm);
    }

    /**
     * Shows the points as they now are, with the cap hint once they reach 5000.
     */
    public static void refreshScreen() {
        // Before init builds the form this does nothing, so it can be called at any time;
        // deleteAll makes each call replace the three lines rather than add to them.
        if (scoreForm != null) {
            scoreForm.deleteAll();
            scoreForm.append(new StringBuffer(UiStrings.messages[16]).append(ScoreUploader.playScore).append("\n").toString());
            scoreForm.append(new StringBuffer(UiStrings.messages[10]).append(ScoreUploader.upScore).append("\n").toString());
            // The hint switches at exactly 5000: 4999 shows messages[11], and 5000 or more shows
            // messages[24].
            scoreForm.append(UiStrings.messages[ScoreUploader.upScore >= 5000 ? 24 : 11]);
        }
    }

    public static void onUploadSuccess() {
        showMessage(UiStrings.messages[0], UiStrings.messages[12]);
    }

    public static void onUploadFailure() {
        showMessage(UiStrings.messages[1], UiStrings.messages[13]);
    }

    /** Shows a message until it is dismissed, then the score screen. */
    private static void showMessage(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, scoreForm);
    }

    /**
     * Builds a form with optional text and an optional second command; Back is always added last,
     * and the form always reports to listener.
     */
    private static Form form(String title, String text, Command first, Command second) {
        Form form = new Form(title);
        if (text != null) {
            form.append(text);
        }
        form.addCommand(first);
        if (second != null) {
            form.addCommand(second);
        }
        form.addCommand(backCommand);
        form.setCommandListener(listener);
        return form;
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == backCommand) {
            // Back leaves the score screen for the game, and any other page for the score screen.
            display.setCurrent(screen == scoreForm ? (Displayable) canvas : scoreForm);
        } else if (command == uploadCommand) {
            // With nothing to upload, the confirm page is never offered; an alert says so and then
            // returns to the score form.
            if (ScoreUploader.upScore == 0) {
                showMessage(UiStrings.messages[1], UiStrings.messages[15]);
            } else {
                // The confirm text is messages[17], then UPLOAD_PRICE, then messages[28].
                display.setCurrent(form(UiStrings.messages[18], new StringBuffer(UiStrings.messages[17]).append(UPLOAD_PRICE).append(UiStrings.messages[28]).toString(), confirmCommand, null));
            }
        } else if (command == confirmCommand) {
            // The score form is shown again before startUpload is called; the later result alerts
            // also return to it.
            display.setCurrent(scoreForm);
            uploader.startUpload();
        } else if (command == prizeCommand) {
            display.setCurrent(form(UiStrings.messages[7], UiStrings.messages[25], siteCommand, null));
        } else if (command == siteCommand) {
            try {
                // If platformRequest fails, for example because the device refuses the request,
                // the catch shows messages[27] instead.
                canvas.midlet.platformRequest(new StringBuffer("http://").append(UiStrings.messages[20]).toString());
            } catch (Exception e) {
                showMessage(UiStrings.messages[1], UiStrings.messages[27]);
            }
        }
    }
}
