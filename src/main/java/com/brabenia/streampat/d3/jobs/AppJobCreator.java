package com.brabenia.streampat.d3.jobs;

import com.brabenia.streampat.helpers.ReminderJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/** Gives android-job a ReminderJob for the tags ReminderJob.scheduleReminder schedules under. */
public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        if (tag.startsWith("reminderTypeFeed")) {
            return new ReminderJob();
        }
        return null;
    }
}
