package example;

import com.belretec.iscl.SkinnableButton;
import com.belretec.iscl.SkinnableLabel;
import com.belretec.iscl.SkinnablePanel;
import com.belretec.iscl.SkinnableProgressMeter;
import com.belretec.iscl.SkinnableToggle;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the skinnable beans in a window: a panel with the skin "examplePanel" (tiled) holds a
 * label, a progress meter, a toggle with the skin "exampleToggle" and a button in its plain
 * look. The button advances the meter by ten percent; the pressed toggle disables the button.
 * The two skins are the images under skins/ on this example's class path.
 */
public class SkinnableExample {

    public static void main(String[] args) {
        final Frame frame = new Frame("Skinnable beans");
        SkinnablePanel panel = new SkinnablePanel(null, "examplePanel", new FlowLayout(FlowLayout.CENTER, 10, 10));
        panel.setDisplayMode(SkinnablePanel.TILE);

        SkinnableLabel label = new SkinnableLabel("Progress:");
        final SkinnableProgressMeter meter = new SkinnableProgressMeter();
        final SkinnableToggle toggle = new SkinnableToggle("Disable", "exampleToggle");
        toggle.setShowingLabel(true);
        final SkinnableButton button = new SkinnableButton("Advance");

        button.addActionListener(e -> meter.setPercentage(meter.getPercentage() + 10));
        toggle.addActionListener(e -> button.setEnabled(!toggle.getState()));

        panel.add(label);
        panel.add(meter);
        panel.add(toggle);
        panel.add(button);
        frame.add(panel);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                frame.dispose();
            }
        });
        frame.setSize(420, 140);
        frame.setVisible(true);
    }
}
