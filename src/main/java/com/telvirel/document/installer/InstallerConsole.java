package com.telvirel.document.installer;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Console utility for installer
 *
 * <p>Provides utilities for reading user input securely from the console,
 * particularly for password input without echoing.</p>
 */
public class InstallerConsole {

    /**
     * Created once when the class loads. The class holds no state, so one shared instance serves
     * every caller.
     */
    private static final InstallerConsole INSTANCE = new InstallerConsole();

    /**
     * One reader serves every prompt, so lines it has read ahead from piped input are not lost.
     */
    private final BufferedReader mReader = new BufferedReader(new InputStreamReader(System.in));

    private InstallerConsole() {
    }

    /**
     * Get singleton instance of console utility
     *
     * @return console utility instance
     */
    public static InstallerConsole getInstance() {
        return INSTANCE;
    }

    /**
     * Read password from console without echoing
     *
     * <p>This method reads the password from stdin without displaying it on screen,
     * providing basic protection against shoulder-surfing.</p>
     *
     * @param prompt prompt message to display
     * @return password string read from console, or null at end of input
     * @throws IOException if reading from console fails
     */
    public String readPassword(String prompt) throws IOException {
        // System.console() is null when input or output is redirected, for example with piped
        // input or inside an IDE. In that case the fallback below echoes the password.
        if (System.console() != null) {
            // Use Console API for secure password reading
            char[] passwordChars = System.console().readPassword(prompt);
            // Console.readPassword returns null at end of input. Both branches pass that null on.
            if (passwordChars == null) {
                return null;
            }
            // Only the char array is overwritten afterwards. The returned String still holds the
            // password.
            String password = new String(passwordChars);
            // Clear the password array for security
            Arrays.fill(passwordChars, ' ');
            return password;
        } else {
            // Fallback to BufferedReader when no console is available
            // WARNING: Password will be visible on screen in this mode
            System.out.print(prompt);
            System.out.flush();

            return mReader.readLine();
        }
    }

    /**
     * Read password with confirmation
     *
     * <p>Prompts for password twice to ensure the user typed it correctly.</p>
     *
     * @param prompt prompt message to display
     * @return confirmed password string
     * @throws IOException if reading from console fails or input ends
     */
    public String readPasswordWithConfirmation(String prompt) throws IOException {
        while (true) {
            String password = readPassword(prompt);

            // End of input fails, since no later answer can come. Empty input prompts again
            // without asking for confirmation.
            if (password == null) {
                throw new EOFException("End of input while reading the password.");
            }
            if (password.isEmpty()) {
                printError("Password is required.");
                continue;
            }

            String confirm = readPassword("Confirm password: ");

            // A mismatch restarts from the first prompt, not just the confirmation.
            if (!password.equals(confirm)) {
                printError("Passwords do not match. Please try again.");
                continue;
            }

            return password;
        }
    }

    /**
     * Read regular (non-sensitive) input from console
     *
     * @param prompt prompt message to display
     * @return input string
     * @throws IOException if reading from console fails
     */
    public String readInput(String prompt) throws IOException {
        System.out.print(prompt);
        System.out.flush();

        String line = mReader.readLine();
        return line != null ? line : "";
    }

    /**
     * Ask user for yes/no confirmation
     *
     * @param prompt prompt message to display
     * @return true if the user's answer starts with 'y' (case-insensitive), false otherwise
     * @throws IOException if reading from console fails
     */
    public boolean askConfirmation(String prompt) throws IOException {
        System.out.print(prompt + " (y/n): ");
        System.out.flush();

        String response = mReader.readLine();

        // Any answer starting with y or Y counts as yes, for example "yes" or "Y". Empty input or
        // end of input counts as no.
        return response != null && response.toLowerCase().startsWith("y");
    }

    /**
     * Print informational message
     *
     * @param message message to print
     */
    public void printInfo(String message) {
        System.out.println("[INFO] " + message);
    }

    /**
     * Print success message
     *
     * @param message message to print
     */
    public void printSuccess(String message) {
        System.out.println("[SUCCESS] " + message);
    }

    /**
     * Print warning message
     *
     * @param message message to print
     */
    public void printWarning(String message) {
        System.out.println("[WARNING] " + message);
    }

    /**
     * Print error message
     *
     * @param message message to print
     */
    public void printError(String message) {
        // Errors go to stderr and all other messages go to stdout, so their order can differ when
        // the streams are redirected.
        System.err.println("[ERROR] " + message);
    }

    /**
     * Print plain message
     *
     * @param message message to print
     */
    public void println(String message) {
        System.out.println(message);
    }

    /**
     * Print divider line
     */
    public void printDivider() {
        System.out.println("=".repeat(60));
    }

}
