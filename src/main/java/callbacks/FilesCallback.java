/*
 * A pick of one file, handed over as its FilesModel.
 */
package callbacks;

import com.elrivik.tamilandastickers.insta.model.FilesModel;

public interface FilesCallback {
    void onFileSelected(FilesModel file);
}
