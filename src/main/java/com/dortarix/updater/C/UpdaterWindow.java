/*
 * Shows update or repair progress in a fixed-size Swing frame: a header row with a status label
 * and a progress bar, and a scrolling read-only log below. Callers push messages through
 * setStatus, which also changes the header text, or through update, which only logs; both drive
 * the bar and echo the message to standard output. The title is chosen from ClientUpdater.repair
 * when the frame is built, and closing the window ends the JVM.
 */
package com.dortarix.updater.C;

import com.dortarix.updater.ClientUpdater;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class UpdaterWindow extends JFrame implements ActionListener {

    private Label loadingLabel = new Label("Loading...");
    private Label statusLabel = new Label("");
    private JProgressBar progressBar;
    private JTextArea logArea;
    private static final long serialVersionUID = 2700374125758323731L;

    public UpdaterWindow() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        // The bar stays indeterminate until update receives a positive percent.
        progressBar.setIndeterminate(true);

        logArea = new JTextArea(5, 20);
        logArea.setMargin(new Insets(5, 5, 5, 5));
        logArea.setEditable(false);
        DefaultCaret caret = (DefaultCaret) logArea.getCaret();
        // ALWAYS_UPDATE moves the caret to each appended line, so the log scrolls to the newest
        // message even when text is appended from a non-event thread.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        JPanel panel = new JPanel();
        panel.add(loadingLabel, BorderLayout.WEST);
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.EAST);

        add(panel, BorderLayout.PAGE_START);
        add(new JScrollPane(logArea), BorderLayout.CENTER);

        setSize(480, 280);
        setLocationRelativeTo(null);
        setTitle("PokeMMO - " + (ClientUpdater.repair ? "Repair" : "Updater"));
        setResizable(false);
        // The frame is made visible before the icon is loaded, so a missing image only logs an
        // error and leaves the default icon.
        setVisible(true);

        Image icon = loadImage("pokemmo.png");
        if (icon != null) {
            setIconImage(icon);
        }
    }

    /**
     * Loads an image from the classpath resources
     *
     * @param location Image location
     * @return Image object, or null if not found
     */
    protected Image loadImage(String location) {
        // A name without a leading slash is resolved relative to ClientUpdater's package.
        URL resource = ClientUpdater.class.getResource(location);
        if (resource != null) {
            return Toolkit.getDefaultToolkit().createImage(resource);
        }
        System.err.println("Couldn't find file: " + location);
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if ("exit".equals(event.getActionCommand())) {
            System.exit(0);
        }
    }

    public void setStatus(String status, int percent) {
        loadingLabel.setText(status);
        update(status, percent);
    }

    public void update(String log, int percent) {
        // A percent of 0 or below switches back to the indeterminate animation; 40 shows a bar at
        // 40 percent, and values outside 0 to 100 are kept within the range set in the
        // constructor.
        if (percent > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setValue(percent);
        } else {
            progressBar.setIndeterminate(true);
        }
        logArea.append(log);
        logArea.append("\n");
        System.out.println(log);
        // Revalidates the layout because the new label text can change the header's preferred
        // size.
        validate();
    }

}
