package com.zallavia.unified.client.element;

public class DriveFolderResponseDTO {

}
