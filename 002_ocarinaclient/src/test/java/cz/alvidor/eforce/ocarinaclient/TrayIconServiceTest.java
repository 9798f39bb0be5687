/*
 * Starts the whole client outside the test framework's context and works its tray menu by calling
 * each item's first action listener. Opening a page is checked through a static mock of
 * TrayIconService, so no browser starts. The exit item must close the context and take the icon
 * off the tray.
 */
package cz.alvidor.eforce.ocarinaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mockStatic;

import cz.alvidor.eforce.ocarinaclient.service.TrayIconService;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The tray menu's items of the started program; it needs a display with a tray host, as the
 * README's test command has.
 */
class TrayIconServiceTest {

    @Test
    void menuOpensBothPagesAndExits() {
        ConfigurableApplicationContext context = SpringApplication.run(OcarinaClientApplication.class,
                "--server.port=0", "--cangui.remote.address=localhost:18081");
        // The icon sits in a private field, so it is read by reflection.
        TrayIcon icon = (TrayIcon) ReflectionTestUtils.getField(context.getBean(TrayIconService.class), "icon");
        assertThat(SystemTray.getSystemTray().getTrayIcons()).contains(icon);
        PopupMenu menu = icon.getPopupMenu();
        // While open, this mock stubs every static method of TrayIconService, so browse only
        // records its URI.
        try (MockedStatic<TrayIconService> browser = mockStatic(TrayIconService.class)) {
            menu.getItem(0).getActionListeners()[0].actionPerformed(null);
            // The local page is expected at the port given on the command line, 0, not at the port
            // actually bound.
            browser.verify(() -> TrayIconService.browse(URI.create("http://localhost:0")));
            menu.getItem(1).getActionListeners()[0].actionPerformed(null);
            browser.verify(() -> TrayIconService.browse(URI.create("http://localhost:18081")));
        }
        // Item 3 is the exit; item 2 is not checked.
        assertThat(menu.getItem(3).getLabel()).isEqualTo("Exit Ocarina Client");
        menu.getItem(3).getActionListeners()[0].actionPerformed(null);
        assertThat(context.isActive()).isFalse();
        assertThat(SystemTray.getSystemTray().getTrayIcons()).doesNotContain(icon);
    }
}
