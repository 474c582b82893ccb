<?php
// Stand-in for the upload server's takeFileUpload.php, which is not part of this project.
// Stores the multipart part "image" in uploads/ beside this script and answers with the JSON
// that imageuploader.Model.UploadResolution reads; "error" is empty on success.
header('Content-Type: application/json');
$file = $_FILES['image'] ?? null;
if ($file === null) {
    $reply = ['error' => 'no image part received'];
} elseif ($file['error'] !== UPLOAD_ERR_OK) {
    $reply = ['error' => 'PHP upload error ' . $file['error']];
} else {
    $dir = __DIR__ . '/uploads';
    if (!is_dir($dir)) {
        mkdir($dir);
    }
    $name = basename($file['name']);
    if (move_uploaded_file($file['tmp_name'], "$dir/$name")) {
        $reply = ['error' => '', 'upload_name' => $name, 'type' => $file['type'],
            'size' => (string) $file['size'], 'temp_filename' => $file['tmp_name']];
    } else {
        $reply = ['error' => "can't store $name"];
    }
}
echo json_encode($reply);
