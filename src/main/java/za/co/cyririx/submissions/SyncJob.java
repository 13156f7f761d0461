/*
 * The periodic job that MainActivity.schedule asks for: syncs the files off the main thread, then
 * finishes. A stopped job asks for a retry.
 */
package za.co.cyririx.submissions;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SyncJob extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    SchoolFiles files = SchoolFiles.get(this);
    new Thread(
            () -> {
              try {
                files.sync();
              } catch (Exception e) {
                files.status = e.getMessage();
              }
              jobFinished(params, false);
            })
        .start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return true;
  }
}
