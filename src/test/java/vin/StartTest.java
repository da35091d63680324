package vin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TabPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The program's start and its launch modes. */
class StartTest {

    @AfterAll
    static void close() {
        Fx.stop();
    }

    static List<String> tabs() {
        return Fx.fx(() -> ((TabPane) Fx.field(Fx.main, "tabs_navigator")).getTabs().stream()
                .map(t -> t.getText()).collect(Collectors.toList()));
    }

    @Test
    void userGetsHomeCompanyAndRegistryTabs() {
        Fx.workspace();
        assertEquals(List.of("HOME", "DEMO(1)"), tabs());
    }
}
