/*
 * Puts an application icon in the system tray, opens the local client in the browser once Spring
 * reports the application ready, and removes the icon when the context shuts down. The constructor
 * creates the icon, the ready listener attaches its popup menu, and the menu actions reuse the
 * static browse helper. The collaborators arrive by setter injection after construction, so the
 * listener and menu actions may use them but the constructor may not.
 */
package cz.alvidor.eforce.ocarinaclient.service;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;

import javax.annotation.PreDestroy;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class TrayIconService {
    private final static Logger logger = LoggerFactory.getLogger(TrayIconService.class);
    private ApplicationContext appContext;
    private AddressService addressService;
    private SessionService sessionService;
    private TrayIcon icon;

    public TrayIconService() {
        // Turned off before any AWT tray call, because AWT reads this property when it first
        // initialises and a headless toolkit reports no tray support.
        System.setProperty("java.awt.headless", "false");
        if (SystemTray.isSupported()) {
            // Set only when the platform has a tray; the ready listener's null check relies on
            // this.
            icon = new OcarinaClientIcon();
            SystemTray tray = SystemTray.getSystemTray();
            try {
                tray.add(icon);
            } catch (AWTException e) {
                logger.error("Failed to add tray icon ({})", e.getMessage());
            }
        } else {
            logger.warn("Tray icons are not supported on this platform");
        }
    }

    @EventListener(ApplicationReadyEvent.class)
    public void applicationReadyEvent() {
        // The browser opens even when the tray is unsupported; only the menu depends on the icon.
        browse(addressService.getLocalURI());
        if (icon != null) {
            PopupMenu menu = new PopupMenu();
            MenuItem openClient = new MenuItem("Open in browser", null);
            openClient.addActionListener((e) -> browse(addressService.getLocalURI()));
            menu.add(openClient);
            MenuItem openCanGui = new MenuItem("Open CANgui");
            // The CANgui address is read at click time, so a change in the session is picked up
            // without rebuilding the menu.
            openCanGui.addActionListener((e) -> browse(addressService.getCanGuiURI(sessionService.getCanGuiAddress())));
            menu.add(openCanGui);
            menu.addSeparator();
            MenuItem exitApp = new MenuItem("Exit Ocarina Client");
            // Closes the Spring context with exit code 0, which runs the shutdown callback that
            // removes the icon.
            exitApp.addActionListener((e) -> SpringApplication.exit(appContext, new ExitCodeGenerator[]{() -> 0}));
            menu.add(exitApp);
            icon.setPopupMenu(menu);
        }
    }

    @PreDestroy
    public void shutdownCallback() {
        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            tray.remove(icon);
        }
    }

    /**
     * Uses the Desktop browse action when available; otherwise picks a shell command from the
     * lower-cased os.name, for example "windows 10" matches "win" and runs rundll32. I/O failures
     * and unknown platforms are only logged.
     */
    public static void browse(URI uri) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(uri);
            } catch (IOException e) {
                logger.error("Failed to open browser ({})", e.getMessage());
            }
        } else {
            String os = System.getProperty("os.name").toLowerCase();
            String command;
            if (os.contains("win")) {
                command = "rundll32 url.dll,FileProtocolHandler " + uri;
            } else if (os.contains("mac")) {
                command = "open " + uri;
            } else if (os.contains("nix") || os.contains("nux")) {
                command = "xdg-open " + uri;
            } else {
                logger.warn("Unrecognized platform used, cannot launch browser automatically");
                return;
            }
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(command);
            } catch (IOException e) {
                logger.error("Failed to open browser ({})", e.getMessage());
            }
        }
    }

    private static class OcarinaClientIcon extends TrayIcon {

        public OcarinaClientIcon() {
            // loadIcon is static because the image must be ready before the superclass constructor
            // runs.
            super(loadIcon(new ClassPathResource("static/cangui-icon.png")), "Ocarina Client");
            // Scales the image to whatever slot size the tray provides.
            setImageAutoSize(true);
        }

        /**
         * Returns null when the resource URL cannot be resolved.
         */
        private static Image loadIcon(Resource icon) {
            try {
                return new ImageIcon(icon.getURL(), "Icon").getImage();
            } catch (IOException e) {
                return null;
            }
        }
    }

    @Autowired
    public void setAppContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    @Autowired
    public void setAddressService(AddressService addressService) {
        this.addressService = addressService;
    }

    @Autowired
    public void setSessionService(SessionService sessionService) {
        this.sessionService = sessionService;
    }
}
