/*
 * Runs tasks with a limit on how many groups run at once. Equal tasks, as judged by isEqualToTask
 * against a group's first task, are gathered into one group and share that task's executor.
 * addTask places a task in a running group, a waiting group or a new waiting group, and then
 * dispatches if autoRun is set. dispatch moves groups from the front of the wait queue into the
 * execute queue until the limit is reached. removeTask is reached through each task's finish(); it
 * drops empty groups and schedules another dispatch to fill any freed slot.
 */
package net.vallara.ads.common.Task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbLog;

public class AcbTaskDispatcher {

    private static final int DEFAULT_MAX_EXECUTE_QUEUE_SIZE = 10;
    /**
     * The limit counts groups, not tasks. For example, with size 2 and three single-task groups
     * waiting, two start and the third waits until a running group empties.
     */
    private int maxExecuteQueueSize;
    private List<List<AcbTask>> taskExecuteQueue;
    private List<List<AcbTask>> taskWaitQueue;
    private boolean autoRun;
    private boolean isPause;
    private AcbTaskTimer timer;

    public AcbTaskDispatcher() {
        this(DEFAULT_MAX_EXECUTE_QUEUE_SIZE);
    }

    public AcbTaskDispatcher(int size) {
        this(size, true);
    }

    public AcbTaskDispatcher(int size, boolean autoRun) {
        maxExecuteQueueSize = size;
        taskExecuteQueue = new ArrayList<List<AcbTask>>(size);
        taskWaitQueue = new ArrayList<List<AcbTask>>();
        this.autoRun = autoRun;
    }

    public int getSize() {
        return maxExecuteQueueSize;
    }

    /**
     * Raising the limit may start waiting groups when autoRun is set. Lowering it does not stop
     * running groups; it only keeps new groups from starting until the count falls below the
     * limit.
     */
    public void setSize(int newSize) {
        if (newSize != maxExecuteQueueSize) {
            maxExecuteQueueSize = newSize;
            autoDispatch();
        }
    }

    public void addTask(AcbTask task) {
        addTask(task, false);
    }

    public void addTask(AcbTask task, boolean isAddAtFront) {
        if (task == null) {
            return;
        }

        task.dispatcher = this;
        // A task equal to a running group's head joins that group and shares its executor, so it
        // is never queued separately.
        int position = addToExistedEqualTaskList(task, taskExecuteQueue);
        if (position >= 0) { // exist in work list
            return;
        }

        position = addToExistedEqualTaskList(task, taskWaitQueue);
        if (position < 0) {
            position = taskWaitQueue.size();
            List<AcbTask> taskList = new ArrayList<AcbTask>();
            taskList.add(task);
            taskWaitQueue.add(taskList);
        }

        // Moving to the front applies both to a new group and to an existing waiting group that
        // the task just joined.
        if (isAddAtFront && position != 0) { // move to front
            List<AcbTask> taskList = taskWaitQueue.remove(position);
            taskWaitQueue.add(0, taskList);
        }

        AcbLog.d("Wait List:" + taskWaitQueue.size() + "  Work List:" + taskExecuteQueue.size());
        autoDispatch();
    }

    public void pause() {
        isPause = true;
    }

    public void resume() {
        isPause = false;
        dispatch();
    }

    private void autoDispatch() {
        if (autoRun) {
            dispatch();
        }
    }

    protected void dispatch() {
        // While paused, nothing is promoted, even from removeTask's scheduled dispatch; resume()
        // promotes at once.
        if (isPause) {
            return;
        }

        while (taskExecuteQueue.size() < maxExecuteQueueSize && taskWaitQueue.size() > 0) {
            List<AcbTask> taskList = taskWaitQueue.get(0);
            taskWaitQueue.remove(0);
            taskExecuteQueue.add(taskList);
            // The group is copied so that the loop is not affected if the group list changes while
            // tasks start.
            List<AcbTask> startTasks = new ArrayList<AcbTask>(taskList);
            for (AcbTask task : startTasks) {
                task.start();
                AcbLog.d("Start task:" + task);
            }
        }

        AcbLog.d("Wait List:" + taskWaitQueue.size() + "  Work List:" + taskExecuteQueue.size());
    }

    private boolean removeFromExistedEqualTaskList(AcbTask addTask, List<List<AcbTask>> taskLists) {
        boolean isRemoved = false;
        List<AcbTask> sameTaskList = null;
        for (List<AcbTask> taskList : taskLists) {
            isRemoved = taskList.remove(addTask);
            if (isRemoved) {
                sameTaskList = taskList;
                break;
            }
        }
        // An emptied group is dropped. This is what frees an execute slot, and also what lets the
        // loops in cleanDispatcher end.
        if (isRemoved && sameTaskList.isEmpty()) {
            taskLists.remove(sameTaskList);
        }

        return isRemoved;
    }

    /**
     * Only the first task of each group is compared, and the new task's isEqualToTask decides. On
     * a match, the task's executor is replaced by the head's and the group index is returned;
     * otherwise -1.
     */
    private int addToExistedEqualTaskList(AcbTask task, List<List<AcbTask>> taskLists) {
        for (int i = 0; i < taskLists.size(); i++) {
            List<AcbTask> taskList = taskLists.get(i);
            if (!taskList.isEmpty()) {
                AcbTask headTask = taskList.get(0);
                if (task.isEqualToTask(headTask)) {
                    task.resetExecutor(headTask.getExecutor());
                    taskList.add(task);
                    return i;
                }
            }
        }

        return -1;
    }

    public void removeTask(AcbTask task) {
        if (!removeFromExistedEqualTaskList(task, taskExecuteQueue)) {
            removeFromExistedEqualTaskList(task, taskWaitQueue);
        }
        if (taskExecuteQueue.isEmpty() && taskWaitQueue.isEmpty()) {
            AcbLog.d("Task dispatcher becomes empty.");
        }

        // Only the latest scheduled dispatch is kept. It runs regardless of autoRun, though pause
        // still blocks it.
        if (timer != null) {
            timer.cancel();
        }

        timer = new AcbTaskTimer();
        timer.runAsync(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }

    /**
     * The inner loops rely on cancel() reaching this dispatcher's removeTask through finish(),
     * which removes each task and then its emptied group.
     */
    public void cleanDispatcher() {
        while (!taskWaitQueue.isEmpty()) {
            List<AcbTask> taskList = taskWaitQueue.get(0);
            while (!taskList.isEmpty()) {
                taskList.get(0).cancel();
            }
        }
        while (!taskExecuteQueue.isEmpty()) {
            List<AcbTask> taskList = taskExecuteQueue.get(0);
            while (!taskList.isEmpty()) {
                taskList.get(0).cancel();
            }
        }
    }

    /**
     * Waiting tasks are dropped without cancel, so their listeners are never notified.
     */
    public void cleanPendingTasks() {
        taskWaitQueue.clear();
    }

    public void cleanAndCancelPendingTasks() {
        while (!taskWaitQueue.isEmpty()) {
            List<AcbTask> taskList = taskWaitQueue.get(0);
            while (!taskList.isEmpty()) {
                taskList.get(0).cancel();
            }
        }
    }

    /**
     * Only pending tasks whose tag equals the given tag are kept; the rest are dropped without
     * cancel. For example, pending tags A, B, A with tag A re-add the two A tasks in order,
     * regrouping them and possibly starting them.
     */
    public void cleanPendingTasksWithoutTag(Object tag) {
        List<AcbTask> willRetainTasks = new ArrayList<AcbTask>();
        List<AcbTask> pendingTasks = getPendingTasks();
        for (AcbTask task : pendingTasks) {
            if (task.getTag() != null && task.getTag().equals(tag)) {
                willRetainTasks.add(task);
            }
        }

        taskWaitQueue.clear();
        for (AcbTask task : willRetainTasks) {
            addTask(task);
        }
    }

    /**
     * Counts individual tasks across all groups in both queues.
     */
    public int getTotalCount() {
        int count = 0;
        for (List<AcbTask> taskList : taskExecuteQueue) {
            count += taskList.size();
        }
        for (List<AcbTask> taskList : taskWaitQueue) {
            count += taskList.size();
        }
        return count;
    }

    public List<AcbTask> getTasks(Object tagToFind) {
        List<AcbTask> tasks = new ArrayList<AcbTask>();
        for (List<AcbTask> taskList : taskExecuteQueue) {
            for (AcbTask task : taskList) {
                if (task.getTag() != null && task.getTag().equals(tagToFind)) {
                    tasks.add(task);
                }
            }
        }
        for (List<AcbTask> taskList : taskWaitQueue) {
            for (AcbTask task : taskList) {
                if (task.getTag() != null && task.getTag().equals(tagToFind)) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * Tasks are collected first, because each cancel() removes the task from the queues during the
     * loop.
     */
    public void removeTasks(Object tagToFind) {
        List<AcbTask> tasks = getTasks(tagToFind);
        for (AcbTask task : tasks) {
            task.cancel();
        }
    }

    public List<AcbTask> getPendingTasks() {
        List<AcbTask> pendingTasks = new ArrayList<AcbTask>();
        for (List<AcbTask> taskList : taskWaitQueue) {
            pendingTasks.addAll(taskList);
        }
        return pendingTasks;
    }
}
