/*
 * A RelativeLayout for browsing device folders for audio files, sorting and deleting entries, and
 * starting playback of a chosen file. listFilesAsync drives navigation. It saves the scroll
 * position of the directory being left, switches currentBrowsingDirectory and the path label, then
 * lists the new directory in the background through LocalFilenameFilter. The entries are sorted by
 * name and handed to the adapter on the dispatcher, which restores any saved position for that
 * directory. Choosing a file runs off the UI thread: the file is matched to a stored shelf item,
 * or a new one is built from its folder, then saved, played and shown in PlaylistActivity. The
 * path-tree popup, the up button and onActive all navigate through listFilesAsync.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.common.FileNameComparatorByFileItem;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.data.LocalMediaDataLoader;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadsView;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.playlist.PlaylistActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tiger.unfamous.R;

public class LocalFileView extends RelativeLayout implements IViewLifecycle,ListenerLabelCall,ListenerScan
{
    /**
     * Created lazily by showLoadProgressBar and set back to null by dissmissLoad.
     */
    private DialogLoadProgressBar mLoadProgressBar;

    /**
     * The directory the list shows. It is the key for saved scroll positions and is replaced by
     * listFilesAsync before a listing starts.
     */
    protected String currentBrowsingDirectory = "";

    public static final int MODE_DISPLAY_EDIT = 1;

    public static final int MODE_DISPLAY_NORMAL = 2;

    /**
     * A listing with more than this many accepted entries shows a loading indicator while
     * FileItems are built. For example, 61 entries show it and 60 do not.
     */
    public static final int LoadFilesWithIndicatorLimit = 60;

    protected int mModeDisplay = 0;

    protected LocalListView mListView;

    protected String[] mExtFilter;

    protected RelativeLayout mFastLinearLayout;

    protected TextView mCurrPathTextView;

    protected boolean isSearchImg;

    /**
     * Maps a directory path to a list position. initialize stores the starting directory here.
     */
    protected Map<String, Integer> mBackIndexMap;

    protected DialogFast mDialogFast;

    protected AdapterFast mAdapterFast;

    /**
     * When set, the next pick in the path-tree popup only clears this flag and does not navigate.
     */
    protected boolean isSearchScan;

    protected AdapterLocalFile mAdapterLocalFileAdapter;

    protected static final int SEARCH_LOCAL_BOOK = 1;

    protected static final int DELETE_LOCAL_BOOK = 2;

    protected static final int BOOK2SHELF_LOCAL_BOOK = 3;

    protected static final String FILE_2_SHELF_PATH = "ireader_torbedor_bookShelf";

    protected ThreadLocalBase mThreadLocalBase;

    /**
     * Static, so it is shared by every LocalFileView. onCreate clears it and the first onActive
     * sets it, which triggers the initial listing.
     */
    public static boolean hasFirstLoaded = false;

    protected View.OnClickListener mCurrPathClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Used as the stop point of the upward walk. A level whose path string equals this
            // value is still added before the loop ends.
            String root = PATH.getSdcardPath();
            final PopWindowFilePathTree pop = new PopWindowFilePathTree(BasePopWindow.getLayout(getContext(),
                    R.layout.file_local_path_tree), null, getContext(), isSearchImg);

            // walk from the current directory up to the sdcard root, one tree item per level
            File file = new File(currentBrowsingDirectory);
            boolean flag = file.exists();
            int max = 0;
            int level = 1;
            // Each pass adds the current level and then moves to its parent, so level counts down
            // from 1 (1, 0, -1, ...). max ends at the last decremented value, which setMax
            // receives. The walk stops at "/", at a missing or null parent, or right after the
            // sdcard root has been added.
            while (flag)
            {
                String currPath = file.getAbsolutePath();
                if (!currPath.endsWith("/"))
                {
                    currPath = currPath + "/";
                }
                // Appending "/" first means the filesystem root compares as "/" and ends the walk
                // without being added as an item.
                if (currPath.equals("/"))
                {
                    break;
                }

                PopWindowFilePathTree.TreeItem item = new PopWindowFilePathTree.TreeItem();
                item.isRoot = false;
                item.itemName = file.getName();
                item.itemLevel = level;
                item.itemPath = currPath;
                pop.addItems(item, true);

                // getParentFile returns null at the top of the path. That case and a parent that
                // doesn't exist both end the loop on the next check.
                file = file.getParentFile();
                if (file == null)
                {
                    flag = false;
                }
                else
                {
                    flag = file.exists();
                }
                level--;
                max = level;
                // For example, if three directories are added before this matches, level goes 1,
                // 0, -1 and max ends at -2.
                if (currPath.equals(root))
                {
                    break;
                }
            }

            pop.setOnItemClickListener(new PopWindowFilePathTree.OnItemPathListener()
            {
                @Override
                public void onRecItem(PopWindowFilePathTree.TreeItem item)
                {
                    pop.dismiss();
                    // A set scan flag swallows one pick. Otherwise a pick of the directory already
                    // shown is ignored, so the same folder is not listed again.
                    if (isSearchScan)
                    {
                        isSearchScan = false;
                    }
                    else if (item.itemPath == null || !item.itemPath.equals(currentBrowsingDirectory))
                    {
                        // A path that has disappeared since the popup was built falls back to the
                        // book directory.
                        String s = new File(item.itemPath).exists() ? item.itemPath : PATH.getBookDir();
                        listFilesAsync(s);
                    }
                }
            });
            pop.init();
            // setMax is called after init and receives the last decremented level, never a
            // positive count.
            pop.setMax(max);
            pop.showAsDropDown(mFastLinearLayout);
        }
    };

    public LocalFileView(Context context)
    {
        super(context);

        initialize();
    }

    public LocalFileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * Both constructors call this. The layout must be inflated before the findViewById calls, and
     * initHead needs currentBrowsingDirectory already resolved so the label shows it.
     */
    protected void initialize()
    {
        mBackIndexMap = new HashMap<String, Integer>();

        // The media directory is tried first. The null/empty check below is a second fallback,
        // using the saved "LastlocalBookPath" preference or the book directory, then the sdcard
        // root if that path is missing or unreadable.
        currentBrowsingDirectory = PATH.getMediaStoredDir();
        if (!new File(currentBrowsingDirectory).exists())
        {
            // 如果默认的存放音频文件的地方，路径不存在，则从最不济的地方，sdcard/开始
            currentBrowsingDirectory = PATH.getSdcardPath();
        }

        isSearchImg = false;

        LayoutInflater.from(getContext()).inflate(R.layout.file_browser_list, this);

        mListView = (LocalListView) findViewById(R.id.file_browser_list_id);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSmoothScrollbarEnabled(true);
        mListView.setFastScrollEnabled(true);
        mListView.setCacheColorHint(0);

        if (currentBrowsingDirectory == null || currentBrowsingDirectory.equals(""))
        {
            currentBrowsingDirectory = PATH.getBookDir();
            currentBrowsingDirectory = SPHelper.getInstance().getString("LastlocalBookPath", currentBrowsingDirectory);

            File currFile = new File(currentBrowsingDirectory);

            if (!currFile.exists() || !currFile.canRead())
            {
                currentBrowsingDirectory = PATH.getSdcardPath();
            }
        }

        // Keeps any filter already assigned and only falls back to the default extension list when
        // none is set.
        if (mExtFilter == null || mExtFilter.length <= 0)
        {
            mExtFilter = FileExtFilter.EXTFILTER;
        }

        initHead();

        // The adapter starts with no items. The first listing fills it once onActive calls
        // listFilesAsync.
        mAdapterLocalFileAdapter = new AdapterLocalFile(getContext(), null, 1);
        mListView.setAdapter(mAdapterLocalFileAdapter);
        setListOnItemListener();

        // The list holds no rows yet at this point, so the recorded value is the first visible
        // position of an empty list.
        mBackIndexMap.put(currentBrowsingDirectory, mListView.getFirstVisiblePosition());

        mAdapterLocalFileAdapter.setOnItemClickHandler(new Action<FileItem>()
        {
            @Override
            public void execute(FileItem fileItem)
            {
                onFileItemChoose(fileItem);
            }
        });

        mAdapterLocalFileAdapter.setOnDeleteItemHandler(new Action<FileItem>()
        {
            @Override
            public void execute(FileItem fileItem)
            {
                setOnDeleteItemHandler(fileItem);
            }
        });

        findViewById(R.id.areaLocalGoUp).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // getParent is null at the filesystem root, so the button does nothing there.
                // Otherwise the parent goes through onFileItemChoose like a tapped folder, which
                // lists it in the background.
                String path = new File(currentBrowsingDirectory).getParent();
                if (path != null && !currentBrowsingDirectory.equals(path))
                {
                    FileItem fileItem = new FileItem(new File(path));
                    onFileItemChoose(fileItem);
                }
            }
        });

    }

    protected void initHead()
    {
        mFastLinearLayout = (RelativeLayout) findViewById(R.id.file_local_head_fast);
        mCurrPathTextView = (TextView) findViewById(R.id.local_path);
        mCurrPathTextView.setText(currentBrowsingDirectory);
    }

    public void setSelection(int pos)
    {
    }

    public void setListOnItemListener()
    {
    }

    /**
     * Clears the adapter's items without calling a notify method.
     */
    protected void clearData()
    {
        if (mAdapterLocalFileAdapter != null)
        {
            mAdapterLocalFileAdapter.setItems(null);
        }

    }

    /**
     * Case 1 sorts by date, case 2 by name, case 3 by size. Only the name sort rebuilds the list
     * through LocalFastSort. All three first call removeByFast, and the other two then sort the
     * adapter's own list in place. Any other value sorts nothing but is still saved as the preference.
     */
    protected synchronized void changeSortType(int sortType)
    {
        if (mAdapterLocalFileAdapter != null)
        {
            ArrayList<FileItem> items;
            switch (sortType)
            {
                case ThreadLocalBase.FILE_SORT_DATE:
                    mAdapterLocalFileAdapter.removeByFast();
                    items = mAdapterLocalFileAdapter.getItems();
                    if (items != null)
                    {
                        Collections.sort(items, new FileItem.ComparatorByDate());
                    }
                    break;
                case ThreadLocalBase.FILE_SORT_NAME:
                    mAdapterLocalFileAdapter.removeByFast();
                    items = mAdapterLocalFileAdapter.getItems();
                    if (items != null)
                    {
                        Collections.sort(items, new FileItem.ComparatorByName());
                        mAdapterLocalFileAdapter.setItems(LocalFastSort.getInstance().fastSort(items, sortType));
                    }
                    break;
                case ThreadLocalBase.FILE_SORT_SIZE:
                    mAdapterLocalFileAdapter.removeByFast();
                    items = mAdapterLocalFileAdapter.getItems();
                    if (items != null)
                    {
                        Collections.sort(items, new FileItem.ComparatorBySize());
                    }
                    break;
                default:
                    break;
            }
            // Runs for every sort value, including unknown ones, so the list redraws even when
            // nothing was sorted.
            mAdapterLocalFileAdapter.notifyDataSetInvalidated();
            SPHelper.getInstance().setInt("fileSortType", sortType);
        }
    }

    @Override
    public void onLabelCallBack()
    {
        // Nothing happens while the dialog is showing. When a dialog exists but is hidden, it is
        // reused with a fresh grid adapter.
        if (mDialogFast == null || !mDialogFast.isShowing())
        {
            if (mDialogFast == null)
            {
                // The click handler maps the tapped label to a list index through
                // AdapterFast.isExist and passes it to setSelection, which is empty in this class.
                mDialogFast = new DialogFast(AppModule.getCurrentActivity(), new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        AdapterFast adapterFast = mDialogFast.getGridViewAdapter();
                        String item = (String) adapterFast.getItem(position);
                        int index = adapterFast.isExist(item);
                        mDialogFast.dismiss();
                        setSelection(index);
                    }
                });
                mDialogFast.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Dropping both references on dismiss means the next call builds a new
                        // dialog bound to the activity that is current then.
                        mDialogFast = null;
                        mAdapterFast = null;
                    }
                });
            }
            // A new AdapterFast is built on every show and bound to the current file adapter, so
            // the labels match the listing at that moment.
            mAdapterFast = new AdapterFast(AppModule.getAppContext());
            mAdapterFast.setAdapterLocalFile(mAdapterLocalFileAdapter);
            mDialogFast.setGridAdapter(mAdapterFast);
            mDialogFast.show();
        }
    }

    /**
     * Reuses the existing dialog and only replaces its text. show is skipped when the dialog is
     * already visible.
     */
    protected void showLoadProgressBar(String text)
    {
        if (mLoadProgressBar == null)
        {
            mLoadProgressBar = new DialogLoadProgressBar(AppModule.getCurrentActivity());
            mLoadProgressBar.setShowTextStr(text);
        }
        else
        {
            mLoadProgressBar.setShowTextStr(text);
        }
        if (!mLoadProgressBar.isShowing())
        {
            mLoadProgressBar.show();
        }
        mLoadProgressBar.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });
    }

    protected void dissmissLoad()
    {
        if (mLoadProgressBar != null && mLoadProgressBar.isShowing())
        {
            mLoadProgressBar.dismiss();
        }
        // Cleared even when the dialog wasn't showing, so the next showLoadProgressBar creates a
        // dialog for the current activity.
        mLoadProgressBar = null;
    }

    protected void dismissWaitDialog()
    {
    }

    @Override
    public String getViewId()
    {
        return "LocalFileView";
    }

    @Override
    public void onScan(String[] scans)
    {
        scans.clone();
    }

    /**
     * Any exception from the background work is logged under "tr" and reported with the
     * import-error toast, so a failed pick never reaches the caller.
     */
    public void onFileItemChoose(final FileItem fileItem)
    {
        ParallelOperator.doAsync(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onFileItemChooseInBackground(fileItem);
                }
                catch (Exception ex)
                {
                    LogRoot.error("tr", ex);
                    MessageNotifyToolkit.showToast(R.string.tip_localfile_import_error);
                }
            }
        });

    }

    /**
     * Runs on a background thread. A directory is just listed. A file that no longer exists
     * refreshes the current directory instead of being played.
     */
    public void onFileItemChooseInBackground(final FileItem fileItem)
    {
        if (fileItem.isDirectory())
        {
            listFilesAsync(fileItem.getFullPath());
        }
        else
        {
            if (!fileItem.mFile.exists())
            {
                listFilesAsync(currentBrowsingDirectory);
                return;
            }

            String dirPath = fileItem.getDirName();
            boolean hasExist = false;
            ShelfItemData shelfItem = null;

            int qualityMode = 0;
            // For files under the download directory, the shelf item is found by title, the name
            // of the file's folder. Example: in a folder named 高品质 under a folder named BookA, the
            // title becomes BookA and qualityMode becomes 1. Files anywhere else are matched by
            // their data directory.
            if (PATH.isContainedInDownloadDir(dirPath))
            {
                String titleName = new File(dirPath).getName();

                // getParentFile is not null-checked here. The download-directory test above is
                // what keeps a parent available.
                if (titleName.equalsIgnoreCase("高品质"))
                {
                    qualityMode = 1;
                    titleName = new File(dirPath).getParentFile().getName();
                }

                hasExist = ShelfDataRepo.Instance.hasShelfItemExistByTitle(titleName);
                if (hasExist)
                    shelfItem = ShelfDataRepo.Instance.queryShelfItemDataByTitle(titleName);
            }
            else
            {

                hasExist = ShelfDataRepo.Instance.hasShelfItemExistByDataDir(dirPath);
                if (hasExist)
                    shelfItem = ShelfDataRepo.Instance.queryShelfItemByDataDir(fileItem.getDirName());
            }


            if (hasExist)
            {
                // A stored item is marked visible again and saved before its chapters are loaded,
                // because getChapterList reads what lazyLoadChapters fills in.
                shelfItem.setShownInShelf(true);

                ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItem, false);

                ShelfDataRepo.Instance.lazyLoadChapters(shelfItem);

                Map<Integer, Chapter> chapters = shelfItem.getChapterList();
                Collection<Chapter> chapterValues = chapters.values();

                shelfItem.setChaptersNum(chapters.size());

                // The first chapter whose combined name equals the file name sets the play index
                // and the loop stops. Online items compare without the extension and also record
                // qualityMode. Local items compare against the full file name. If nothing matches,
                // the stored lastPlayIndex stays as it was.
                for (Chapter chapter : chapterValues)
                {
                    if (shelfItem.isFromOnline())
                    {
                        if (shelfItem.combineChapterName(chapter).equals(fileItem.getNameWithoutExtensition()))
                        {
                            shelfItem.setLastPlayIndex(chapter.getChapterIndex());
                            shelfItem.setLastPlayedQuality(qualityMode);
                            break;
                        }
                    }
                    else
                    {
                        if (shelfItem.combineChapterName(chapter).equals(fileItem.getName()))
                        {
                            shelfItem.setLastPlayIndex(chapter.getChapterIndex());
                            break;
                        }
                    }
                }
            }
            else
            {
                // With no stored match, a shelf item is built from the file's folder and the
                // chosen file path.
                shelfItem = LocalMediaDataLoader.generateShelfItemDataFromDir(fileItem.getDirName(), fileItem.getFullPath());

                shelfItem.setShownInShelf(true);

                // When an item with the same book id is already stored, the generated item is
                // saved without resetting its tid. In every other case the tid is set to -1 before
                // saving.
                if (shelfItem.isFromOnline())
                {
                    ShelfItemData shelfItemTmp = ShelfDataRepo.Instance.queryShelfItemByBookId(shelfItem.getBookId());

                    // 有可能存在已经被从书架中删除
                    if (shelfItemTmp != null)
                    {
                        shelfItemTmp.setShownInShelf(true);

                        ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItem);
                    }
                    else
                    {
                        shelfItem.setTid(-1);
                        ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItem);
                    }
                }
                else
                {
                    shelfItem.setTid(-1);
                    ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItem);
                }
            }

            // The play position is reset to 0 and both the index and the position are written to
            // the repository before playback starts, so the new pick starts from the beginning.
            PlayTask playTask = new PlayTask(shelfItem);
            shelfItem.setPosition(0L);
            ShelfDataRepo.Instance.updateLastPlayedIndex(shelfItem);
            ShelfDataRepo.Instance.updatePlayPosition(shelfItem);
            AppModule.getPlayerService().play(playTask);

            Intent intent = new Intent((Activity) getContext(), PlaylistActivity.class);
            // The shelf item is handed to PlaylistActivity through ParamsRefPool under
            // "media_meta", not through the intent. Only the flag and the chapter index travel as
            // extras.
            ParamsRefPool.Instance.addParam("media_meta", shelfItem);

            intent.putExtra("need_shown_playlist", true);
            intent.putExtra("chapter_index", shelfItem.getLastPlayIndex());
            AppModule.navigateToActivity(intent,
                    R.anim.transition_slide_in_bottom2top,
                    R.anim.transition_slide_out_bottom2top
            );

        }
    }


    /**
     * Asks for confirmation first. On yes, directories are deleted through TingFilesToolkit and
     * single files with File.delete.
     */
    private void setOnDeleteItemHandler(final FileItem fileItem)
    {

        SaAlertDialog dlg = new SaAlertDialog(getContext());
        dlg.configText(AppModule.getString(R.string.tip_confirm_title2),
                AppModule.getString(R.string.tip_confirm_file_delete),
                fileItem.getName());
        dlg.configYesButton(R.string.tip_dlg_ok, new Runnable()
        {

            @Override
            public void run()
            {
                // The position is recorded before the reload so that setFilesItems can scroll back
                // to the same spot in this directory.
                recordListPosition();

                File deletedF = new File(fileItem.getFullPath());
                if (deletedF.isDirectory())
                    TingFilesToolkit.delete(deletedF);
                else
                    deletedF.delete();

                // The listing runs in the background, so the restoreListPosition call right after
                // it acts on the old rows. setFilesItems restores the position again once the new
                // rows are in place.
                listFilesAsync(currentBrowsingDirectory);
                restoreListPosition();
                // A static flag that tells DownloadsView the files on disk have changed.
                DownloadsView.hasLocalFilesChanged = true;
            }
        });
        dlg.configNoButton(R.string.tip_dlg_cancel, null);
        dlg.show();
    }


    /**
     * Directory path mapped to the first visible row, so going back into a directory returns to
     * where it was left.
     */
    private Map<String, Integer> listPositionDictionary = new HashMap<String, Integer>();

    /**
     * Must run while currentBrowsingDirectory still names the directory being left, because the
     * value is stored under that key.
     */
    private void recordListPosition()
    {
        int position = mListView.getFirstVisiblePosition();
        listPositionDictionary.put(currentBrowsingDirectory, position);
    }

    private void restoreListPosition()
    {
        // A directory with no saved entry keeps whatever scroll position the list already has.
        if (listPositionDictionary.containsKey(currentBrowsingDirectory))
        {
            int position = (Integer) listPositionDictionary.get(currentBrowsingDirectory);
            mListView.setSelection(position);
        }
    }

    /**
     * Unreadable paths, including ones that don't exist, stop with a toast and leave the current
     * directory unchanged.
     */
    public void listFilesAsync(final String path)
    {
        if (!new File(path).canRead())
        {
            MessageNotifyToolkit.showToast(R.string.tip_file_cannot_access);
            return;
        }

        String defaultPath = PATH.getMediaStoredDirWithoutAutoCreate();

        if (!new File(path).exists() && !defaultPath.equals(path))
        {
            listFilesAsync(PATH.getMediaStoredDir());
        }
        else
        {
            // Recorded before currentBrowsingDirectory changes, so the position is saved for the
            // directory being left.
            recordListPosition();

            currentBrowsingDirectory = path;

            ((Activity) getContext()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Posted to the UI thread because listFilesAsync is also called from
                    // background threads, such as onFileItemChooseInBackground.
                    mCurrPathTextView.setText(path);
                }
            });
            ParallelOperator.doAsync(new Runnable()
            {
                public void run()
                {
                    File dirF = new File(path);
                    File[] filesF = dirF.listFiles(new LocalFilenameFilter());
                    // listFiles returns null on an I/O error or when the path is not a directory.
                    // An empty array turns that into an empty listing.
                    if (filesF == null)
                    {
                        filesF = new File[0];
                    }
                    ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

                    if (filesF.length > LoadFilesWithIndicatorLimit)
                    {
                        AppModule.showIndicator(R.string.tip_loading);
                    }

                    for (File f : filesF)
                    {
                        FileItem fileItem = new FileItem(f);
                        fileItems.add(fileItem);
                    }

                    // setFilesItems sorts on this background thread and only switches to the
                    // dispatcher to update the adapter.
                    setFilesItems(fileItems);

                    if (filesF.length > LoadFilesWithIndicatorLimit)
                    {
                        AppModule.hideIndicator();
                    }
                }
            });

        }


    }

    /**
     * Runs on the listing thread. It sorts by FileNameComparatorByFileItem, then reshapes the list
     * with LocalFastSort, and only the adapter update is posted to the dispatcher.
     */
    private void setFilesItems(ArrayList<FileItem> fileItems)
    {
        // Tells the list view that name order is in effect, matching the sort applied below.
        mListView.setSortType(ThreadLocalBase.FILE_SORT_NAME);
        Collections.sort(fileItems, new FileNameComparatorByFileItem());
        final ArrayList<FileItem> finalFileItems = LocalFastSort.getInstance().fastSort(fileItems, ThreadLocalBase.FILE_SORT_NAME);

        AppModule.runOnDispatcher(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapterLocalFileAdapter.setItems(finalFileItems);
                mAdapterLocalFileAdapter.notifyDataSetChanged();

                // Runs after setItems, so the saved index applies to the new rows of the new
                // directory.
                restoreListPosition();
            }
        });


    }

    /**
     * The first activation after onCreate lists the directory, falling back to the sdcard root if
     * it no longer exists. Later activations reload only when the directory has vanished, so the
     * scroll position is otherwise kept.
     */
    @Override
    public void onActive()
    {
        LogRoot.debug("tr", "local files view activied");

        if (!hasFirstLoaded)
        {
            hasFirstLoaded = true;

            if (!new File(currentBrowsingDirectory).exists())
                currentBrowsingDirectory = PATH.getSdcardPath();

            listFilesAsync(currentBrowsingDirectory);
        }
        else if (!new File(currentBrowsingDirectory).exists())
        {
            currentBrowsingDirectory = PATH.getSdcardPath();
            listFilesAsync(currentBrowsingDirectory);
        }
    }

    @Override
    public void onDeactive()
    {
        LogRoot.debug("tr", "local files view deactivied");
    }

    @Override
    public void onCreate()
    {
        // Resets the shared static flag, so the next onActive lists files again.
        hasFirstLoaded = false;
    }

    @Override
    public void onDisposeView()
    {
    }

    public String getCurrentBrowsingDirectory()
    {
        return currentBrowsingDirectory;
    }
}
