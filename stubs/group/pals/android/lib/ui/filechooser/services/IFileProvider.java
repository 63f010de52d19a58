package group.pals.android.lib.ui.filechooser.services;

/**
 * Part of the stand-in for the file chooser library, which no registry serves: what a chooser
 * lists.
 */
public interface IFileProvider {

	enum FilterMode {
		FilesOnly, DirectoriesOnly, FilesAndDirectories
	}
}
