// Stand-in for the support library's TaskStackBuilder (the served support-v4 r7 lacks create()):
// collects a stack of intents and starts them as one new task.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class TaskStackBuilder {
    private final Context mContext;
    private final List<Intent> mIntents = new ArrayList<Intent>();

    private TaskStackBuilder(Context context) {
        mContext = context;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        mIntents.add(nextIntent);
        return this;
    }

    public void startActivities() {
        if (mIntents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
        }
        Intent[] intents = mIntents.toArray(new Intent[mIntents.size()]);
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        mContext.startActivities(intents);
    }
}
