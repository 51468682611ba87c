// Stand-in for the game's own activity, the one that meta-data ZK_ACT_QZ names: a plain screen.
package stub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("游戏画面");
        setContentView(textView);
    }
}
