/*
 * isActive is true for every phase except IDLE, STOPPED and FAILED.
 */
package com.baidu.carlife.service

enum class CapturePhase(val isActive: Boolean = false) { IDLE, WAITING_FOR_RECEIVER(true), READY_TO_START_CAR_WITH(true), ARMED(true), BINDING(true), WAITING_FOR_FRAMES(true), RECEIVING(true), STOPPED, FAILED }
